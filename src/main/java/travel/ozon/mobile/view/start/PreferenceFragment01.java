/*
 * Shows the app's two interface languages in a list, marks the one that matches the current locale
 * from LocaleManager, and switches the locale when a row is tapped. init builds two index-aligned
 * lists: string resource IDs, and ItemLanguage entries holding each localized name and language
 * code. The adapter receives the same mListLanguages instance, so the selection flags it changes
 * are the ones the fragment later renames. A locale change runs in a fixed order: LocaleManager is
 * updated, then the host activity redraws, then the fragment reloads its title and names from
 * resources, and finally the list rebinds.
 */
package travel.ozon.mobile.view.start;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import travel.ozon.mobile.R;
import travel.ozon.mobile.utils.LocaleManager;
import travel.ozon.mobile.view.common.BaseActivity;
import travel.ozon.mobile.view.common.BaseFragment;

public class PreferenceFragment01 extends BaseFragment
{
    public static final String TAG = "PreferenceFragment01";

    /**
     * Taken from the inflated view in onCreateView and used by init and reLoadListLanguages to
     * read resources, so both must run after onCreateView.
     */
    private Context mContext;

    TextView mTextTitleLocale;
    /**
     * Index i here matches index i in mListLanguages; reLoadListLanguages depends on that
     * alignment to rename each item.
     */
    List<Integer> mIdResourceLocale;
    List<ItemLanguage> mListLanguages;

    private LocaleManager manager;

    public static PreferenceFragment01 getInstance()
    {
        return new PreferenceFragment01();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        final View v = inflater.inflate(R.layout.preference_fragment01, container, false);
        mContext = v.getContext();
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView mRecyclerView = (RecyclerView) view.findViewById(R.id.listViewLanguages);
        assert mRecyclerView != null;
        // Every row uses the same item layout, so the list's size does not depend on its content.
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(linearLayoutManager);

        mTextTitleLocale = (TextView) view.findViewById(R.id.text_title_locale01);

        // The list must be built before the adapter is created, because the adapter keeps a
        // reference to mListLanguages rather than a copy.
        init();

        LanguageAdapter adapter = new LanguageAdapter(mListLanguages, this);
        mRecyclerView.setAdapter(adapter);
    }


    void init()
    {
        manager = LocaleManager.getInstance();

        mIdResourceLocale = new ArrayList<>();
        mIdResourceLocale.add(R.string.language_ru);
        mIdResourceLocale.add(R.string.language_en);

        // The name comes from the current resources and the code from getStringLocale, so
        // R.string.language_en becomes an item with code "en".
        mListLanguages = new ArrayList<>(mIdResourceLocale.size());

        for(int i=0; i< mIdResourceLocale.size(); i++)
        {
            mListLanguages.add( new ItemLanguage(
                    mContext.getResources().getString(mIdResourceLocale.get(i)),
                    getStringLocale(mIdResourceLocale.get(i))));
        }

        // Only the language part of the locale is compared. For example, a current locale of "de"
        // matches no item, so no row shows a check mark.
        String locale = manager.getLocale().getLanguage().toLowerCase();

        for (ItemLanguage itemLanguage : mListLanguages) {
            if (itemLanguage.mLocale.equals(locale)) {
                itemLanguage.setSelected(true);
                // The codes are distinct, so at most one item can match.
                break;
            }
        }
    }

    /**
     * Maps a language-name resource ID to its language code, and falls back to "ru" for any ID it
     * does not know.
     */
    private String getStringLocale(int idRes)
    {
        String res = "ru";
        switch (idRes)
        {
            case R.string.language_ru:
                res = "ru";
                break;
            case R.string.language_en:
                res = "en";
                break;
            default:
                break;
        }
        return res;
    }

    /**
     * Called after a locale change so each row's label is re-read from the resources of the newly
     * applied language; the selection flags are left untouched.
     */
    void reLoadListLanguages()
    {
        for(int i=0; i< mIdResourceLocale.size(); i++)
        {
            mListLanguages.get(i).setName(mContext.getResources().getString(mIdResourceLocale.get(i)));
        }
    }

    /**
     * Refreshes the fragment's own texts, the title and the item names; the caller then has to
     * notify the adapter so rows redraw.
     */
    private void invalidateCurrentLanguage()
    {
        mTextTitleLocale.setText(mContext.getResources().getString(R.string.preference_language));
        reLoadListLanguages();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * One row of the language list: a display name, a language code passed to LocaleManager, and
     * whether it is the active one.
     */
    private static class ItemLanguage
    {
        String mName;
        String mLocale;
        boolean mSelected;

        public ItemLanguage(String name, String locale)
        {
            mName = name;
            mLocale = locale;
            mSelected = false;
        }

        public void setSelected(boolean selected)
        {
            mSelected = selected;
        }

        public boolean isSelected()
        {
            return mSelected;
        }

        public String getName()
        {
            return mName;
        }

        public void setName(String name)
        {
            this.mName = name;
        }
    }

    /**
     * Binds ItemLanguage entries to rows and handles taps, calling back into the parent fragment
     * so the fragment's texts update after a switch.
     */
    private static class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.ViewHolder>
    {
        private List<ItemLanguage> mItemLanguageList;
        PreferenceFragment01 mParentFragment;

        private final LocaleManager manager;

        public LanguageAdapter(List<ItemLanguage> itemLanguageList, PreferenceFragment01 parentFragment)
        {
            this.mItemLanguageList = itemLanguageList;
            mParentFragment = parentFragment;

            manager = LocaleManager.getInstance();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.preference_language_item01, parent, false);
            ViewHolder vh = new ViewHolder(view);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position)
        {
            final ItemLanguage itemLanguage = mItemLanguageList.get(position);
            holder.mNameLanguage.setText(itemLanguage.getName());
            if (itemLanguage.isSelected())
            {
                holder.mSelectLanguage.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.mSelectLanguage.setVisibility(View.INVISIBLE);
            }
            // The last row hides its delimiter line, so no separator is drawn below the list.
            if ( position ==  mItemLanguageList.size()-1)
            {
                holder.mLine.setVisibility(View.INVISIBLE);
            }
            // Both the name and the check-mark image trigger the same switch for this row.
            final int clickPos = position;
            holder.mNameLanguage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    changeLocale(clickPos);
                }
            });

            holder.mSelectLanguage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    changeLocale(clickPos);
                }
            });
        }

        /**
         * Clears every other row's flag and switches only when the tapped row was not already
         * selected. With [ru selected, en] and a tap on position 1, ru is cleared, LocaleManager
         * changes to "en", en is flagged, and the UI updates. A second tap on position 1 changes
         * nothing and triggers no redraw.
         */
        void changeLocale(int pos)
        {
            boolean bUpdate = false;
            for (int i = 0; i < mItemLanguageList.size(); i++)
            {
                final ItemLanguage itemLanguage = mItemLanguageList.get(i);
                if ( i != pos)
                {
                    itemLanguage.setSelected(false);
                }
                else
                {
                    if (!itemLanguage.isSelected())
                    {
                        manager.changeLocale(itemLanguage.mLocale);
                        itemLanguage.setSelected(true);
                        bUpdate = true;
                    }
                }
            }

            // The activity redraws first, then the fragment reloads its strings, and
            // notifyDataSetChanged comes last so the rows bind the new names and the new check
            // mark.
            if (bUpdate)
            {
                // pick up every update ui
                ((BaseActivity) mParentFragment.getActivity()).updateView();
                mParentFragment.invalidateCurrentLanguage();
                notifyDataSetChanged();
            }
        }


        @Override
        public int getItemCount()
        {
            return mItemLanguageList.size();
        }

        /**
         * Caches the check-mark image, the language name and the bottom delimiter of one row.
         */
        public static class ViewHolder extends RecyclerView.ViewHolder
        {
            private ImageView mSelectLanguage;
            private TextView mNameLanguage;
            private ImageView mLine;

            public ViewHolder(View itemView)
            {
                super(itemView);

                mSelectLanguage = (ImageView) itemView.findViewById(R.id.imageViewSelectLanguage);
                mNameLanguage = (TextView) itemView.findViewById(R.id.textViewNameLanguage);
                mLine = (ImageView) itemView.findViewById(R.id.imageViewDelimiter);
            }
        }
    }
}
