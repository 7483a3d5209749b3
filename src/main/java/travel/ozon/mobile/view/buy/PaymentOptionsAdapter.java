/*
 * Backs a RecyclerView of payment options for one order. Position 0 is an account block for paying
 * with bonus and account balances, positions 1 to n are the saved cards, and the last position is
 * an "other card" row. Because of this layout, card index equals adapter position minus one
 * everywhere. The holders turn taps into CardsAdapterListener calls. The account block prefills
 * bonus and account sums, caps what can be typed through InputFilterMax, and sends makePayment.
 * setAdapterListener must run before holders are created, since inflateHolder inflates only when a
 * listener is set.
 */
package travel.ozon.mobile.view.buy;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.HashMap;
import java.util.Map;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.analytics.IAnalytics;
import travel.ozon.mobile.model.buy.dto.BuyCardType;
import travel.ozon.mobile.model.buy.dto.PaymentOptionsType;
import travel.ozon.mobile.model.common.dto.OzonCurrency;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.DialogHelper;
import travel.ozon.mobile.utils.span.SpannedStringBuilder;
import travel.ozon.mobile.view.utils.SingleSelectableViewAdapter;

class PaymentOptionsAdapter extends SingleSelectableViewAdapter {
    enum CardType {
        Unknown,
        AmericanExpress,
        DinersClub,
        CardBlanche,
        Discover,
        EnRoute,
        JCB,
        Maestro,
        MasterCard,
        Visa
    }

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; 0 marks the footer row.
     */
    private final int ITEM_TYPE_OTHER_CARD = 0;
    private final int ITEM_TYPE_CARD = 1;
    private final int ITEM_TYPE_ACCOUNT = 2;

    private PaymentOptionsType paymentOptions;
    private CardsAdapterListener adapterListener;
    private Context context;

    /**
     * The context is kept for inflating rows, reading strings and building the price text.
     */
    PaymentOptionsAdapter(Context context, PaymentOptionsType paymentOptions) {
        this.paymentOptions = paymentOptions;
        this.context = context;
    }

    /**
     * Takes a card-list index and removes that card. The notification adds one because adapter
     * position 0 is the account row; for example, removing card 2 notifies position 3.
     */
    public void remove(int position) {
        paymentOptions.cardList.remove(position);
        notifyItemRemoved(position + 1);
    }

    /**
     * One account row plus one footer around the cards. An empty list still gives two rows, the
     * account at 0 and the footer at 1.
     */
    @Override
    public int getItemCount() {
        return paymentOptions.cardList.size() + 2;
    }

    /**
     * Takes a card-list index, not an adapter position.
     */
    public BuyCardType getCardItem(int position) {
        return paymentOptions.cardList.get(position);
    }

    /**
     * Returns null without inflating when no listener is set, so the holder constructors would
     * receive no view.
     */
    private View inflateHolder(ViewGroup parent, @LayoutRes int layoutResource) {
        if (adapterListener == null)
            return null;

        return LayoutInflater.from(context).inflate(layoutResource, parent, false);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case ITEM_TYPE_CARD:
                viewHolder = new CardViewHolder(inflateHolder(parent, R.layout.buy_cards_item));
                break;
            case ITEM_TYPE_OTHER_CARD:
                viewHolder = new OtherCardViewHolder(inflateHolder(parent, R.layout.buy_cards_list_footer));
                break;
            case ITEM_TYPE_ACCOUNT:
                viewHolder = new AccountViewHolder(inflateHolder(parent, R.layout.account_payment_layout));
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The view type comes from the position alone, so each cast below matches the holder that
        // onCreateViewHolder built for that type.
        switch (getItemViewType(position)) {
            case ITEM_TYPE_ACCOUNT:
                setupAccountHolder((AccountViewHolder) holder);
                break;
            case ITEM_TYPE_CARD:
                CardViewHolder cardHolder = (CardViewHolder) holder;
                // Shifts past the account row at position 0 to get the card-list index.
                BuyCardType cardType = paymentOptions.cardList.get(position - 1);
                String visibleCardNumber,
                        s = cardType.cardNumber;
                visibleCardNumber = s;
                // Numbers of 8 or more characters keep their first and last four; for example
                // "4111111111111111" shows as "4111 •••• •••• 1111". Shorter numbers are shown
                // unchanged.
                if (s.length() >= 8) {
                    String startQuad = s.substring(0, 4),
                            endQuad = s.substring(s.length() - 4, s.length());
                    visibleCardNumber = String.format("%s •••• •••• %s", startQuad, endQuad);
                }

                cardHolder.textCardNumber.setText(visibleCardNumber);
                cardHolder.cardHolderName.setText(cardType.cardHolder);
                // The icon is chosen from the full, unmasked number. A result of 0 means no known
                // card type, and then the image view is left as it is.
                int cardImageResource = getCardImageResource(s);
                if (cardImageResource > 0)
                    cardHolder.cardImageView.setImageResource(cardImageResource);
                break;
            case ITEM_TYPE_OTHER_CARD:
                OtherCardViewHolder otherCardViewHolder = (OtherCardViewHolder) holder;
                int otherCardRes = R.string.buy_cards_other_card;
                // The footer reads "pay by card" wording when there are no saved cards and "other
                // card" wording otherwise.
                if (CommonUtils.isListEmpty(paymentOptions.cardList)) {
                    otherCardRes = R.string.buy_cards_by_card;
                }
                otherCardViewHolder.payCardView.setText(otherCardRes);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        // The last position is checked first, so with an empty card list position 1 becomes the
        // footer and no card row exists.
        if (position == getItemCount() - 1) {
            viewType = ITEM_TYPE_OTHER_CARD;
        } else if (position > 0) {
            viewType = ITEM_TYPE_CARD;
        } else {
            viewType = ITEM_TYPE_ACCOUNT;
        }
        return viewType;
    }

    /**
     * Replaces the data without notifying the RecyclerView of any change.
     */
    public void setPaymentOptions(PaymentOptionsType paymentOptions) {
        this.paymentOptions = paymentOptions;
    }

    public void setAdapterListener(CardsAdapterListener adapterListener) {
        this.adapterListener = adapterListener;
    }

    /**
     * Card indices passed to these callbacks are card-list indices, already shifted past the
     * account row. makePayment receives whole-unit sums.
     */
    interface CardsAdapterListener {
        void onCardClick(int index);

        void onOtherCardClick();

        void onCardRemoveClick(BuyCardType card, int index);

        void onPromoTap();

        void makePayment(String orderId, int accountSum, int bonusSum);
    }

    class CardViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.image_remove)
        ImageView imageRemove;
        @Bind(R.id.text_card_number)
        TextView textCardNumber;
        @Bind(R.id.card_holder_name)
        TextView cardHolderName;
        @Bind(R.id.credit_card_icon)
        ImageView cardImageView;

        CardViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
            // Converts the tapped row's layout position to a card-list index before reporting it.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adapterListener != null)
                        adapterListener.onCardClick(getLayoutPosition() - 1);
                }
            });
            imageRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adapterListener != null) {
                        // The index is captured when the remove icon is tapped and reused in the
                        // confirmation callback below.
                        final int pos = getLayoutPosition() - 1;
                        DialogHelper.bildProgressDialog(v.getContext(), v.getContext().getString(R.string.buy_card_remove_dialog_msg),
                                false, true, v.getContext().getString(R.string.common_ok), v.getContext().getString(R.string.common_cancel),
                                new DialogHelper.DialogActions() {
                                    @Override
                                    public void onNegativeAction(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }

                                    @Override
                                    public void onPositiveAction(DialogInterface dialog, int id) {
                                        // Only the positive button notifies the listener; the card
                                        // and its index are looked up from the captured position.
                                        adapterListener.onCardRemoveClick(getCardItem(pos), pos);
                                    }
                                }).show();

                    }
                }
            });

            // The adapter itself, through SingleSelectableViewAdapter, receives the touch events
            // of both the row and the remove icon.
            view.setOnTouchListener(PaymentOptionsAdapter.this);
            imageRemove.setOnTouchListener(PaymentOptionsAdapter.this);
        }
    }

    class OtherCardViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.text_other_card)
        TextView payCardView;

        OtherCardViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An analytics event with category Interactions and label selectPayment is
                    // sent before the listener is told about the tap.
                    if (adapterListener != null) {
                        Map<String, Object> p = new HashMap<>();
                        p.put("eventCategory", "Interactions");
                        p.put("eventAction", "click");
                        p.put("eventLabel", "selectPayment");
                        App.getInstance().getAnalytics().onEvent(IAnalytics.EventType.Generic, p);
                        adapterListener.onOtherCardClick();
                    }
                }
            });
            view.setOnTouchListener(PaymentOptionsAdapter.this);
        }
    }

    /**
     *         ==========================================================
     *                         Account region
     *         ==========================================================
     */

    class AccountViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * The EditTexts hold the bonus and account sums as whole numbers. The layout and padding
         * views are hidden or shown by setupAccountBlock, depending on which balances are at least
         * 1.
         */
        @Bind(R.id.accept_bonus_program)
        CheckBox acceptBonusCheckBox;
        @Bind(R.id.accept_bonus_description)
        TextView acceptDescriptionView;
        @Bind(R.id.bonus_payment_sum)
        EditText bonusPaymentView;
        @Bind(R.id.account_payment_sum)
        EditText accountPaymentView;
        @Bind(R.id.bonus_total)
        TextView bonusTotalView;
        @Bind(R.id.account_total)
        TextView accountTotalView;
        @Bind(R.id.to_pay_sum)
        TextView paySumView;

        @Bind(R.id.accept_bonus_layout)
        View acceptBonusLayout;
        @Bind(R.id.bonus_layout)
        View bonusLayout;
        @Bind(R.id.account_layout)
        View accountLayout;
        @Bind(R.id.account_payment_layout)
        View accountPaymentLayout;
        @Bind(R.id.apply_bonus)
        View applyBonusButton;
        @Bind(R.id.enter_promo_code)
        View enterPromoCodeView;
        @Bind(R.id.enter_promo_code_top_padding)
        View enterPromoCodeViewTopPadding;



        AccountViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);

            acceptBonusCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking the box enables bonus entry. The apply button is then enabled if a
                    // bonus sum counts or an account sum exists, and the account cap is recomputed
                    // against the current bonus.
                    bonusPaymentView.setEnabled(isChecked);
                    int bonusSum = CommonUtils.getTextViewInt(bonusPaymentView),
                            accountSum = CommonUtils.getTextViewInt(accountPaymentView);
                    boolean enableButton = (isChecked && bonusSum > 0) || accountSum > 0;
                    applyBonusButton.setEnabled(enableButton);
                    setAccountPaymentMaxLimit();
                    int sumToPay = (int) Math.ceil(paymentOptions.order.sumToPay);
                    // When both sums together exceed the order total rounded up, the account sum
                    // is cut to the remainder. For example, with a total of 1000.4 (rounded to
                    // 1001), bonus 600 and account 500, the account field becomes 401.
                    if (isChecked && bonusSum + accountSum > sumToPay) {
                        accountPaymentView.setText(String.valueOf(sumToPay - bonusSum));
                    }
                }
            });

            enterPromoCodeView.setOnClickListener(this);
        }


        /**
         * Sends a selectPromocode analytics event, then asks the listener to open promo entry.
         */
        @Override
        public void onClick(View v) {
            Map<String, Object> p = new HashMap<>();
            p.put("eventCategory", "Interactions");
            p.put("eventAction", "click");
            p.put("eventLabel", "selectPromocode");
            App.getInstance().getAnalytics().onEvent(IAnalytics.EventType.Generic, p);

            adapterListener.onPromoTap();
        }

        void setAccountPaymentMaxLimit() {
            int maxLimit;
            // With bonus in use, the account cap is what is left of accountTotalAmount after the
            // typed bonus, but no more than the account balance, and never below 0. For example,
            // with balances of 300 bonus and 800 account and a total of 1000, a bonus of 300 gives
            // min(700, 800) = 700.
            if (acceptBonusCheckBox.isChecked()) {
                maxLimit = Math.min(
                                accountTotalAmount() - CommonUtils.getTextViewInt(bonusPaymentView),
                                (int) paymentOptions.balance.accountSaldo
                        );
                if (maxLimit < 0)
                    maxLimit = 0;
            } else {
                // Without bonus, the cap is the smaller of the account balance and the order
                // total, with the fraction dropped.
                maxLimit = (int) Math.min(paymentOptions.balance.accountSaldo,
                        paymentOptions.order.sumToPay);
            }

            InputFilterMax filter = new InputFilterMax(maxLimit);
            // Replaces any existing filters on the field with this single cap.
            accountPaymentView.setFilters(new InputFilter[] { filter });
        }
    }

    private void setupAccountHolder(final AccountViewHolder holder) {
        // The description text is HTML, and LinkMovementMethod makes its links respond to taps.
        holder.acceptDescriptionView.setText(Html.fromHtml(context.getString(R.string.buy_cards_accept)));
        holder.acceptDescriptionView.setMovementMethod(LinkMovementMethod.getInstance());

        setupAccountBlock(holder);

        SpannedStringBuilder builder = new SpannedStringBuilder(context);
        builder.append(R.string.buy_cards_to_pay_amount)
                .append(" ")
                .appendPrice(paymentOptions.order.sumToPay, OzonCurrency.RUB);
        holder.paySumView.setText(builder.build());
    }

    /**
     * Resets and prefills the account block each time the row is bound. Bonus is applied first and
     * the account balance covers what remains. The method also attaches the focus, text and click
     * listeners that keep both sums within limits.
     */
    private void setupAccountBlock(final AccountViewHolder holder) {
        float ruble;
        float bonus;
        float sumToPay;

        // Both fields are cleared first so values from an earlier bind do not stay when a balance
        // is no longer used.
        holder.accountPaymentView.setText("");
        holder.bonusPaymentView.setText("");
        sumToPay = paymentOptions.order.sumToPay;
        bonus = paymentOptions.balance.bonusAccountSaldo;
        ruble = paymentOptions.balance.accountSaldo;

        // With both balances below 1, the whole payment block is hidden and the promo padding is
        // shown. The early return means none of the listeners below are attached.
        if (bonus < 1 && ruble < 1) {
            holder.accountPaymentLayout.setVisibility(View.GONE);
            holder.enterPromoCodeViewTopPadding.setVisibility(
                    holder.accountPaymentLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            return;
        }

        if (bonus >= 1) {
            float bonusPaid;
            // sumToPay is reduced locally so that the account prefill covers only what the bonus
            // leaves. For example, a total of 1000 with bonus 350 fills in "350" and leaves 650.
            if (bonus >= sumToPay) {
                bonusPaid = sumToPay;
                sumToPay = 0;
            } else {
                bonusPaid = bonus;
                sumToPay -= bonus;
            }
            String bonusSum = String.valueOf((int) bonusPaid);
            holder.bonusPaymentView.setText(bonusSum);
        } else {
            holder.bonusLayout.setVisibility(View.GONE);
            holder.acceptBonusLayout.setVisibility(View.GONE);
        }

        // The truncated balance is combined with a plural word chosen by CommonUtils.getPlural
        // from three string resources; the account total below reuses the same format string.
        String bonusTotal = String.format(
                context.getString(R.string.buy_cards_all_bonus),
                (int) bonus,
                context.getString(
                        CommonUtils.getPlural(bonus,
                        R.string.bonus_1,
                        R.string.bonus_2,
                        R.string.bonus_5)
                )
        );
        holder.bonusTotalView.setText(bonusTotal);
        holder.bonusPaymentView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs only on gaining focus. The bonus cap is what remains of accountTotalAmount
                // after the typed account sum, limited by the bonus balance and floored at 0.
                if (hasFocus) {
                    int maxLimit = Math.min(
                            accountTotalAmount() - CommonUtils.getTextViewInt(holder.accountPaymentView),
                            (int) paymentOptions.balance.bonusAccountSaldo
                    );
                    if (maxLimit < 0)
                        maxLimit = 0;

                    InputFilterMax filter = new InputFilterMax(maxLimit);
                    holder.bonusPaymentView.setFilters(new InputFilter[]{filter});
                }
            }
        });

        // The account field is prefilled only if something remains after the bonus. It gets the
        // smaller of the balance and the remainder, so in the 650 example a balance of 800 fills
        // in "650". A balance of at least 1 with nothing left keeps the row visible but empty.
        if (ruble >= 1 && sumToPay > 0) {
            float rublePaid;
            if (ruble >= sumToPay) {
                rublePaid = sumToPay;
            } else {
                rublePaid = ruble;
            }

            String accountSum = String.valueOf((int) rublePaid);
            holder.accountPaymentView.setText(accountSum);
        } else if (ruble < 1) {
            holder.accountLayout.setVisibility(View.GONE);
        }
        String accountTotal = String.format(
                context.getString(R.string.buy_cards_all_bonus),
                (int) ruble,
                context.getString(
                        CommonUtils.getPlural(ruble, R.string.ruble_1, R.string.ruble_2, R.string.ruble_5)
                )
        );
        holder.accountTotalView.setText(accountTotal);

        // Shared by both fields: the apply button is enabled whenever the two typed sums add up to
        // more than 0, whatever the checkbox state.
        TextWatcher editWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int accountSum = CommonUtils.getTextViewInt(holder.accountPaymentView),
                        bonusSum = CommonUtils.getTextViewInt(holder.bonusPaymentView);
                holder.applyBonusButton.setEnabled(accountSum + bonusSum > 0);
            }
        };
        holder.accountPaymentView.addTextChangedListener(editWatcher);
        holder.bonusPaymentView.addTextChangedListener(editWatcher);
        // The account cap is recomputed on both gaining and losing focus, so it follows the bonus
        // sum that was typed.
        holder.accountPaymentView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                holder.setAccountPaymentMaxLimit();
            }
        });

        holder.applyBonusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int bonusToPay = 0;
                // The bonus field counts only while the checkbox is checked; otherwise only the
                // account sum is sent.
                if (holder.acceptBonusCheckBox.isChecked()) {
                    bonusToPay = CommonUtils.getTextViewInt(holder.bonusPaymentView);
                }
                int accountToPay = CommonUtils.getTextViewInt(holder.accountPaymentView);
                // A zero total sends nothing.
                if (bonusToPay + accountToPay > 0) {
                    adapterListener.makePayment(paymentOptions.order.id, accountToPay, bonusToPay);
                }
            }
        });
    }

    /**
     * Caps a numeric field at max by parsing the text that the edit would produce.
     */
    private class InputFilterMax implements InputFilter {
        private int max;

        public InputFilterMax(int max) {
            this.max = max;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            CharSequence result = "";
            try {
                // First the replaced range dend..dstart is cut out of the current text, then the
                // new source text is inserted at dstart. For example, with max 700 and "70" in the
                // field, typing "5" gives 705 and is rejected, while "0" gives 700 and is
                // accepted.
                String newVal = dest.toString().substring(0, dstart)
                        + dest.toString().substring(dend, dest.toString().length());
                int input = Integer.parseInt(newVal.substring(0, dstart)
                        + source.toString() + newVal.substring(dstart, newVal.length()));
                // Returning null keeps the edit. The default "" drops the inserted text, which
                // rejects values over max, non-digits, and numbers too large for an int. Deleting
                // all the text still works, because the deletion inserts nothing anyway.
                if (input <= max)
                    result = null;
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
            return result;
        }
    }

    /**
     * Returns a drawable id for the card type read from the number's prefix, or 0 for numbers
     * shorter than 4 characters or of unknown type.
     */
    private int getCardImageResource(String s) {
        int result = 0;
        if (s.length() >= 4) {
            CardType cardType = CardType.Unknown;
            try {
                // Prefix checks run from 2 digits to 4, then 3, then 1, and a later match
                // overrides an earlier one. For example, "6011…" first matches Maestro through 60
                // and then becomes Discover. A non-digit prefix throws and stops the checks,
                // keeping whatever type was found so far.
                int number = Integer.parseInt(s.substring(0, 2));
                if (number == 34 || number == 37) {
                    //American Express: 34 or 37
                    cardType = CardType.AmericanExpress;
                } else if (number == 36) {
                    //Diners Club: 36
                    cardType = CardType.DinersClub;
                } else if (number == 38) {
                    //Card Blanche: 38
                    cardType = CardType.CardBlanche;
                } else if (number >= 51 && number <= 55) {
                    //MasterCard: 51 to 55
                    cardType = CardType.MasterCard;
                } else if (number == 50 || (number >= 56 && number <= 58) || (number >= 60 && number <= 69)) {
                    //Maestro: 50, 56 to 58 or 60 to 69
                    cardType = CardType.Maestro;
                }

                number = Integer.parseInt(s.substring(0, 4));
                if (number == 2014 || number == 2149) {
                    //enRoute: 2014 or 2149
                    cardType = CardType.EnRoute;
                } else if (number == 2131 || number == 1800) {
                    //JCB: 2131 or 1800
                    cardType = CardType.JCB;
                } else if (number == 6011) {
                    //Discover: 6011
                    cardType = CardType.Discover;
                }

                number = Integer.parseInt(s.substring(0, 3));
                if (number >= 300 && number <= 305) {
                    //Diners Club: 300 to 305
                    cardType = CardType.DinersClub;
                }

                number = Integer.parseInt(s.substring(0, 1));
                // A leading 3 becomes JCB only when no earlier rule matched. For example, "3012…"
                // stays Diners Club through 301, while "3528…" becomes JCB. A leading 4 always
                // becomes Visa.
                if (number == 3) {
                    //other cards starting with 3 are treated as JCB
                    if (cardType == CardType.Unknown)
                        cardType = CardType.JCB;
                } else if (number == 4) {
                    cardType = CardType.Visa;
                }
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }

            // Unknown has no case, so result stays 0.
            switch (cardType) {
                case AmericanExpress:
                    result = R.drawable.ic_american_express;
                    break;
                case DinersClub:
                    result = R.drawable.ic_diners_club;
                    break;
                case CardBlanche:
                    result = R.drawable.ic_card_blanche;
                    break;
                case MasterCard:
                    result = R.drawable.ic_master_card;
                    break;
                case Maestro:
                    result = R.drawable.ic_maestro;
                    break;
                case EnRoute:
                    result = R.drawable.ic_en_route;
                    break;
                case JCB:
                    result = R.drawable.ic_jcb;
                    break;
                case Discover:
                    result = R.drawable.ic_discover;
                    break;
                case Visa:
                    result = R.drawable.ic_visa;
                    break;
            }
        }
        return result;
    }

    /**
     * Gives the most that bonus and account can pay together: their combined balances, capped at
     * the order total rounded up, then cut to an int. For example, 300 + 800 = 1100 against
     * ceil(999.5) = 1000 gives 1000.
     */
    private int accountTotalAmount() {
        return (int) Math.min(paymentOptions.balance.bonusAccountSaldo + paymentOptions.balance.accountSaldo, Math.ceil(paymentOptions.order.sumToPay));
    }
}
