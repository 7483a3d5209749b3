/*
 * Shows the stored info cards as a scrolling list, scrolls to the card whose id came in the launch
 * intent, and turns each card's actions into click handlers. onCreate binds views, registers on
 * the event bus and builds the list through setCards and setCardsView. A pull to refresh asks
 * OrdersUpdateManager for new cards, and the update event brings control back to onEvent and
 * refreshCards, which rebuild the same container. The currentCardId field and the parent container
 * are shared by all these steps.
 */
package travel.ozon.mobile.view.common;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.common.eventbus.Subscribe;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.analytics.GAAnalytics;
import travel.ozon.mobile.analytics.IAnalytics;
import travel.ozon.mobile.model.buy.Orders;
import travel.ozon.mobile.model.buy.OrdersUpdateManager;
import travel.ozon.mobile.model.buy.dto.DocumentsResponseType;
import travel.ozon.mobile.model.buy.dto.Order;
import travel.ozon.mobile.model.common.ozon360.Action;
import travel.ozon.mobile.model.common.ozon360.ActionNavigate;
import travel.ozon.mobile.model.common.ozon360.Card;
import travel.ozon.mobile.model.common.ozon360.CardLoader;
import travel.ozon.mobile.model.common.ozon360.CardLoaderDb;
import travel.ozon.mobile.model.common.ozon360.Parameter;
import travel.ozon.mobile.model.common.preferences.Preferences;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.start.MainActivity;
import travel.ozon.mobile.view.start.OrderActivity;

public class NotificationActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Intent extra key holding the guid of the card to scroll to; when absent, currentCardId stays
     * empty and no card is targeted.
     */
    public static final String NOTIFICATION_CARD_ID = "notificationCardId";
    public static final boolean LOAD_XML = false;
    private static final String OSCHEME = "ozontravel://";
    private static final String ORDER_LOCATOR = "@OrderFormMainLayout";

    /**
     * Container holding card views and separators; it is cleared and refilled on every rebuild.
     */
    @Bind(R.id.notification_content)
    ViewGroup parent;
    /**
     * Made visible only when a refresh returns no cards, just before the activity finishes.
     */
    @Bind(R.id.empty_tip_view)
    View emptyTipView;

    private SwipeRefreshLayout swipeRefreshLayout;
    private ScrollView scrollView;
    private Orders orders;
    private CardLoader cardLoader;
    /**
     * Kept as an empty string rather than null so the equals and isEmpty checks in setCardsView
     * and refreshCards need no null guard.
     */
    private String currentCardId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithToolbar(R.layout.notification_layout);
        ButterKnife.bind(this);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
        scrollView = (ScrollView) findViewById(R.id.scroll);

        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.main_bg);

        // Registration happens before any refresh can start so InfoCardsUpdatedEvent reaches
        // onEvent; onDestroy undoes it.
        EventBus.getDefault().register(this);

        orders = getModel().orders;
            // Cached orders are read from the database only when a refresh token exists; the
            // order-opening tap handler later searches these orders.
            if (getModel().refreshToken != null && getModel().refreshToken
            .isTokenExists()) {
                orders.requestOrdersFromDb();
            }

        cardLoader = new CardLoaderDb();

        if (getIntent().getStringExtra(NOTIFICATION_CARD_ID) != null) {
            currentCardId = getIntent().getStringExtra(NOTIFICATION_CARD_ID);
        }

        // This may finish the activity when no cards are stored, in which case the analytics event
        // below reports a count of zero.
        List<Card> cardList = setCards(currentCardId);

        // Logged only on a fresh start, so recreating the activity after a configuration change
        // does not count the view twice.
        if (savedInstanceState == null) {
            GAAnalytics gaa = getApp().getAnalytics().getGAAnalytics();
            gaa.onEvent(IAnalytics.EventType.ViewInfoCards,
                    gaa.getInfoCardsEventMap(cardList.size()));
        }
    }

    @NonNull
    private List<Card> setCards(String currentCardId) {
        List<Card> cardList = cardLoader.loadCards();
        if (cardList.isEmpty()) {
            startActivityOneInstance(new Intent(this, MainActivity.class));
            OrdersUpdateManager.getInstance().requestInfoCards();
            finish();
        } else {
            boolean cardExist = setCardsView(currentCardId, cardList);
            if (!cardExist) {
                OrdersUpdateManager.getInstance().requestInfoCards();
            }
        }
        return cardList;
    }

    /**
     * Picks the click handler for a card action, checking in order: a Get url opens
     * ActionWebActivity, an Internal url containing SendSMS in any letter case opens an SMS draft,
     * and any other Internal url with parameters may open an order. Because the SMS check comes
     * first, an SMS url with parameters never reaches the order branch. An action matching none of
     * these leaves the view without a click listener.
     */
    private final MView.OnTapListener TAP_LISTENER = new MView.OnTapListener() {

        @Override
        public void setOnTap(final View view, final Action action) {
            final String url = action.navigate.url;
            View.OnClickListener listener = null;
            if (ActionNavigate.Type.Get == action.navigate.type && ((url != null)) && !url.isEmpty()) {

                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Every action parameter is copied into a parcelable list for the web
                        // screen; the extra is left out when the list is empty.
                        ArrayList<ActionWebActivity.Params> parseParams =
                                new ArrayList<ActionWebActivity.Params>();
                        if (action.parameters != null) {
                            for (Parameter parameter : action.parameters.parameters) {
                                parseParams.add(new ActionWebActivity.Params(parameter.type,
                                        parameter.name, parameter.value, parameter.title));
                            }
                        }


                        Intent intent = new Intent(NotificationActivity.this,
                                ActionWebActivity.class);

                        intent.putExtra("url", url);

                        if (!parseParams.isEmpty()) {
                            intent.putParcelableArrayListExtra("parse_params", parseParams);
                        }

                        startActivity(intent);
                    }
                };
            } else if (ActionNavigate.Type.Internal == action.navigate.type && (url != null) && !url.isEmpty()
                    && url.toLowerCase().contains("SendSMS".toLowerCase())) {
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String smsText = "";
                        String smsNumber = "";

                        // The number comes from the parameter named title and the text from the
                        // one named body; a later duplicate overwrites an earlier one, and a
                        // missing one stays empty.
                        if (action.parameters != null) {
                            for (Parameter parameter : action.parameters.parameters) {
                                if ("title".equals(parameter.name)) {
                                    smsNumber = parameter.value;
                                }
                                if ("body".equals(parameter.name)) {
                                    smsText = parameter.value;
                                }
                            }
                        }


                        previewSms(smsNumber, smsText);
                    }
                };
            } else if (ActionNavigate.Type.Internal == action.navigate.type && (url != null) && !url.isEmpty()
                    && action.parameters != null) {
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Nothing happens unless the url is exactly the order locator and orders
                        // have been loaded; onCreate loads them only when a token exists.
                        if (url.equals(OSCHEME + ORDER_LOCATOR) && (orders.getOrders() != null)) {

                            Order foundOrder = null;
                            // For each ClientOrderID parameter, active orders are searched before
                            // other orders, and the first match ends both loops. Example: with id
                            // A found only in otherOrders and id B in activeOrders, parameters A
                            // then B yield the order for A.
                            for (Parameter parameter : action.parameters.parameters) {

                                if ("ClientOrderID".equals(parameter.name)) {

                                    for (Order order : orders.getOrders().activeOrders) {
                                        if (order.getOrderId().equals(parameter.value)) {
                                            foundOrder = order;
                                            break;
                                        }
                                    }

                                    if (foundOrder != null) {
                                        break;
                                    }

                                    for (Order order : orders.getOrders().otherOrders) {
                                        if (order.getOrderId().equals(parameter.value)) {
                                            foundOrder = order;
                                            break;
                                        }
                                    }

                                    if (foundOrder != null) {
                                        break;
                                    }
                                }
                            }

                            // The order and its documents from the database are stored as JSON in
                            // preferences before OrderActivity starts; with no match the tap does
                            // nothing.
                            if (foundOrder != null) {
                                Preferences.INSTANCE.bookingFromOrdersOrder.set(App.getGson().
                                        toJson(foundOrder));
                                DocumentsResponseType documents =
                                        orders.documetsUpdateManager.requestDocumentsFromDB(foundOrder.getOrderId());

                                Preferences.INSTANCE.documentCurrentOrder.set(getApp().getGson().toJson(documents));

                                startActivity(new Intent(NotificationActivity.this, OrderActivity.class));
                            }

                        }
                    }
                };
            }

            if (listener != null) {
                view.setOnClickListener(listener);
            }
        }
    };

    /**
     * Rebuilds the container from cardList and returns whether any card guid equals currentCardId.
     * Each card view is followed by an 11 dp separator, so three cards give six children.
     */
    private boolean setCardsView(String currentCardId, List<Card> cardList) {
        boolean cardExist = false;
        parent.removeAllViews();
        for (final Card parsedCard : cardList) {
            final MView mView = new MView(this);
            mView.setOnTapListener(TAP_LISTENER);
            mView.setCard(parsedCard);

            ViewTreeObserver viewTreeObserver = mView.getViewTreeObserver();

            // The two listeners mark a card viewed as soon as some part of its view is visible,
            // checked after each layout pass and after each scroll.
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect scrollBoundsParent = new Rect();
                    parent.getHitRect(scrollBoundsParent);
                    if (mView.getLocalVisibleRect(scrollBoundsParent)) {
                        mView.getCard().setViewed(true);
                    }
                }
            });

            viewTreeObserver.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    Rect scrollBoundsParent = new Rect();
                    parent.getHitRect(scrollBoundsParent);
                    if (mView.getLocalVisibleRect(scrollBoundsParent)) {
                        mView.getCard().setViewed(true);
                    }
                }
            });



            parent.addView(mView);

            if (currentCardId.equals(parsedCard.guid)) {
                // The tag lets the layout listener below find this view again by guid once sizes
                // are known.
                mView.setTag(parsedCard.guid);
                ViewTreeObserver vto = scrollView.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself on its first call so the jump happens once,
                        // not on every later layout.
                        scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        View child = parent.findViewWithTag(currentCardId);

                        if (child != null) {
                            // Bottom minus height is the child's top, so the card is scrolled to
                            // the top edge; for example, bottom 900 and height 300 scroll to 600.
                            scrollView.scrollTo(0, child.getBottom() - child.getHeight());
                        }
                    }
                });

                cardExist = true;
            }

            View separator = new View(this);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    CommonUtils.dpToPx(this, 11)
            );
            separator.setLayoutParams(params);
            parent.addView(separator);
        }
        return cardExist;
    }

    /**
     * Called after a successful card update. Unlike setCards, an empty result shows the empty tip
     * and finishes instead of opening MainActivity. A new request is sent only when a target id
     * exists but was not found, so with an empty id no further request follows each update.
     */
    private void refreshCards() {
        List<Card> cardList = cardLoader.loadCards();
        parent.removeAllViews();
        if (cardList.isEmpty()) {
            emptyTipView.setVisibility(View.VISIBLE);
            finish();
        } else {
            emptyTipView.setVisibility(View.GONE);
            boolean cardExist = setCardsView(currentCardId, cardList);
            if (!cardExist && !currentCardId.isEmpty()) {
                OrdersUpdateManager.getInstance().requestInfoCards();
            }
        }
    }

    /**
     * Opens an SMS app with an sms: uri for the number and the text prefilled under sms_body. If
     * no app handles it, the error is logged and nothing else happens.
     */
    public void previewSms(String smsNumber, String smsText) {

        Intent smsIntent = new Intent(Intent.ACTION_VIEW);

        smsIntent.setData(Uri.parse("sms:" + smsNumber));

        // Set default text
        smsIntent.putExtra("sms_body", smsText);

        try {
            startActivity(smsIntent);
            Log.i("Finished sending SMS...", "");
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
            Log.e("BaseActivity",
                    "can't find activity to send sms" + ex.getMessage());
        }
    }

    /**
     * Without a token the spinner stops at once. Otherwise onEvent stops it when the update
     * finishes.
     */
    @Override
    public void onRefresh() {
        if (App.getInstance().model.refreshToken == null
                || !App.getInstance().model.refreshToken.isTokenExists()) {
            swipeRefreshLayout.setRefreshing(false);
        } else {
            OrdersUpdateManager.getInstance().requestInfoCards();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering pairs with the registration in onCreate so the bus stops delivering events
        // to a destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    //EVENT BUS-----------START
    @Subscribe
    @SuppressWarnings("unused")
    public void onEvent(OrdersUpdateManager.InfoCardsUpdatedEvent event) {
        // The spinner stops after every update, but the list is rebuilt only when the update had
        // no error, so a failed refresh keeps the current cards.
        swipeRefreshLayout.setRefreshing(false);
        if (!event.isWithError()) {
            refreshCards();
        }
    }
}
