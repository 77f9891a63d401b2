/*
 * Hosts the pack browsing: it inflates the tab strip and keeps references to its views, which
 * onDestroyView nulls, so each public method checks its view and does nothing while no view
 * exists. Child screens live in the child fragment manager's fragment_container; showPackTypes
 * resets that stack to a PackTypesFragment, and setPlayMode records the new mode before doing so.
 * The back handler closes the search first, leaves an open drawer of PacksFragment to the caller,
 * then pops one child screen. Text changes in the search box re-list the visible PacksFragment,
 * and the banner shows only while requested and enabled in Config.
 */
package com.telvevel.logocore.views;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.models.types.PackType;

import app.resources.DrawableRes;
import app.resources.IdRes;
import app.resources.LayoutRes;

import java.util.Locale;

/**
 * The pack browsing screen: a tab strip (header with the current type, info line and search box),
 * a child fragment_container in which the pack types, packs and logos screens replace each other,
 * and a banner slot under them. Back first closes the search, then goes back one child screen.
 */
public class PackTabsFragment extends BaseFragment {

    protected View tabsBackground;
    protected View headerBackground;
    protected ImageView headerIcon;
    protected TextView headerText;
    protected TextView progressText;
    protected ImageView searchButton;
    protected TextView infoText;
    protected EditText searchText;
    protected View bannerContainer;

    /** Set while a logo screen wants the banner; the banner shows only when banners are on. */
    private boolean bannerRequested = false;

    /**
     * Returns true when it used up Back; the search closes first, even when no child screen could
     * be popped.
     */
    private final PlayBackHandler backHandler = () -> {
        if (isSearchActive()) {
            closeSearch();
            return true;
        }
        // getChildFragmentManager throws on a detached fragment, so a detached one declines Back.
        if (!isAdded()) return false;
        FragmentManager fm = getChildFragmentManager();
        // An open type drawer is closed first, by MainActivity's next step.
        Fragment packs = fm.findFragmentByTag("PacksFragment");
        // Only a visible PacksFragment with its drawer open stops the pop; a hidden one does not.
        if (packs instanceof PacksFragment && packs.isVisible() && ((PacksFragment) packs).isDrawerOpen()) return false;
        // Popping after the state was saved would throw; in that case, or with no child entries,
        // false passes Back on to the host.
        if (fm.getBackStackEntryCount() > 0 && !fm.isStateSaved()) {
            fm.popBackStackImmediate();
            return true;
        }
        return false;
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.fragment_pack_tabs, container, false);
        tabsBackground = view.findViewById(IdRes.tabsBackground);
        headerBackground = view.findViewById(IdRes.header_background);
        headerIcon = view.findViewById(IdRes.header_icon);
        headerText = view.findViewById(IdRes.header_text);
        progressText = view.findViewById(IdRes.progress_text);
        searchButton = view.findViewById(IdRes.search_button);
        infoText = view.findViewById(IdRes.info_text);
        searchText = view.findViewById(IdRes.search_text);
        bannerContainer = view.findViewById(IdRes.banner_container);

        searchButton.setImageResource(DrawableRes.search_icon);
        // The box's visibility is the search state, so a click toggles it open or closed.
        searchButton.setOnClickListener(v -> {
            if (isSearchActive()) closeSearch();
            else openSearch();
        });
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The pack list on screen lists again, narrowed to the text.
                Fragment packs = getChildFragmentManager().findFragmentByTag("PacksFragment");
                // The PacksFragment is found by tag among the child fragments; one without a view
                // (not yet created or already destroyed) is skipped.
                if (packs instanceof PacksFragment && packs.getView() != null) ((PacksFragment) packs).setupPacksList();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        // The views go with the hierarchy; methods called while no view exists see null and
        // return.
        super.onDestroyView();
        tabsBackground = null;
        headerBackground = null;
        headerIcon = null;
        headerText = null;
        progressText = null;
        searchButton = null;
        infoText = null;
        searchText = null;
        bannerContainer = null;
    }

    /**
     * Shows the pack types list for the play mode at the bottom of the child screens, dropping the
     * screens above it.
     */
    protected void showPackTypes(int playMode) {
        FragmentManager fm = getChildFragmentManager();
        // Transactions after the state was saved would throw, so the reset is skipped.
        if (fm.isStateSaved()) return;
        // A null name with POP_BACK_STACK_INCLUSIVE pops every child entry; the replace that
        // follows adds no entry, so Back on the pack types list goes to the host.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction()
                .replace(IdRes.fragment_container, PackTypesFragment.newInstance(playMode), "PackTypesFragment")
                .commit();
    }

    /**
     * Restarts the pack browsing in another play mode (see BaseActivity.setMode).
     */
    public void setPlayMode(int mode) {
        // The mode is written into the arguments under "mode"; without a view only this is done
        // and no list is rebuilt.
        if (getArguments() != null) getArguments().putInt("mode", mode);
        if (getView() != null) showPackTypes(mode);
    }

    public PlayBackHandler getBackHandler() {
        return backHandler;
    }

    // ---- tabs ----

    /**
     * Re-applies the tab strip state after something it depends on changed (the ad SDK started).
     */
    public void refreshTabs() {
        updateBanner();
    }

    /**
     * Closes what the tab strip opened over the screens: the banner. An open search box is left
     * to the back handler, so Back with it open closes only the search.
     */
    public void closeTabs() {
        hideBanner();
    }

    // ---- header ----

    public void clearHeader() {
        // Clears header text, icon and progress; the info line is left as it is.
        setProgressText(null);
        if (headerIcon != null) headerIcon.setVisibility(View.GONE);
        if (headerText != null) {
            headerText.setText("");
            headerText.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the icon of the pack type in the header.
     */
    public void setHeaderType(int tid) {
        if (headerIcon == null) return;
        PackType type = Game.packTypesViewModel != null ? Game.packTypesViewModel.getByTid(tid) : null;
        // The icon shows only for a known type with an image once ImageLoader is initialised;
        // otherwise it is hidden, so an earlier type's icon does not remain. A null
        // packTypesViewModel counts as no type.
        if (type != null && type.hasImage() && ImageLoader.getInstance().isInited()) {
            headerIcon.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(type.getImageUrl(), headerIcon);
        } else {
            headerIcon.setVisibility(View.GONE);
        }
    }

    public void setHeader(String text) {
        if (headerText == null) return;
        headerText.setText(text);
        headerText.setVisibility(View.VISIBLE);
    }

    /**
     * Progress within the open pack, e.g. "3/10"; null hides it.
     */
    public void setProgressText(String text) {
        if (progressText == null) return;
        progressText.setText(text);
        // null hides the line; an empty string still shows it, empty.
        progressText.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    /**
     * The pack types list is shown: the header and lines of deeper screens are reset.
     */
    public void onPackTypesShown() {
        clearHeader();
        setProgressText(null);
        if (infoText != null) infoText.setVisibility(View.GONE);
        // hideBanner also drops the request, so a banner asked for by a logo screen does not
        // follow back to the pack types list.
        hideBanner();
    }

    /**
     * A logo screen is shown: the info line and the search box give it their room.
     */
    public void onLogoShown() {
        if (infoText != null) infoText.setVisibility(View.GONE);
        // closeSearch empties the text, which fires the text watcher and re-lists a PacksFragment
        // that still has a view.
        closeSearch();
    }

    // ---- info ----

    public void showInfo() {
        if (infoText != null) infoText.setVisibility(View.VISIBLE);
    }

    public void setInfoText(String text) {
        if (infoText != null) infoText.setText(text);
    }

    // ---- search ----

    public boolean isSearchActive() {
        return searchText != null && searchText.getVisibility() == View.VISIBLE;
    }

    /** The search text in lower case; empty when no search is typed. */
    public String getSearchQuery() {
        // Locale.ROOT keeps the lower-casing independent of the device language (for example the
        // Turkish dotted i).
        return searchText != null ? searchText.getText().toString().toLowerCase(Locale.ROOT) : "";
    }

    public void setSearchText(String text) {
        // Setting the text fires the watcher, so a shown pack list is re-listed.
        if (searchText != null) searchText.setText(text);
    }

    protected void openSearch() {
        if (searchText == null) return;
        searchText.setVisibility(View.VISIBLE);
        searchText.requestFocus();
    }

    protected void closeSearch() {
        if (searchText == null) return;
        // The text is emptied before hiding, so the watcher re-lists the pack list unfiltered.
        searchText.setText("");
        searchText.setVisibility(View.GONE);
    }

    // ---- banner ----

    public void showBanner() {
        // showBanner and hideBanner only record the wish; updateBanner combines it with the config
        // flag on each call, so refreshTabs can re-apply it.
        bannerRequested = true;
        updateBanner();
    }

    public void hideBanner() {
        bannerRequested = false;
        updateBanner();
    }

    private void updateBanner() {
        if (bannerContainer == null) return;
        // e.g. a request with banner_ad_enabled_v2 false leaves the slot GONE; the request is
        // kept, so a later updateBanner shows the banner once the flag is on.
        bannerContainer.setVisibility(bannerRequested && Config.banner_ad_enabled_v2 ? View.VISIBLE : View.GONE);
    }
}
