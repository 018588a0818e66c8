/*
 * Builds the drawer's entry list from the stored user profile and string resources. It starts with
 * a header built from the saved avatar and user name, then adds six menu entries with ids 501 to
 * 506, each with a label, an icon and an initial visibility.
 */
package com.telrivan.missions.utils;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.telrivan.missions.R;
import com.telrivan.missions.models.DrawerItemModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the items of the navigation drawer
 */
public class NavigationDrawerItems {

    public static List<DrawerItemModel> getNavigationDrawerBarItems(Context context) {
        List<DrawerItemModel> navigationDrawerItemModels = new ArrayList<>();
        SavedPreference savedPreference = new SavedPreference(context);
        Log.d("userItem", savedPreference.getUserAvatar());
        // The header takes id 500 and passes the avatar string where the menu entries pass a
        // drawable id. Both the avatar and the name default to an empty string when nothing was
        // stored.
        navigationDrawerItemModels.add(new DrawerItemModel(savedPreference.getUserAvatar(), savedPreference.getUserName(), 500, View.VISIBLE));
        navigationDrawerItemModels.add(new DrawerItemModel(context.getResources().getString(R.string.missions), R.drawable.ic_mission_sidebar, 501, View.VISIBLE));
        navigationDrawerItemModels.add(new DrawerItemModel(context.getResources().getString(R.string.community), R.drawable.ic_community_sidebar, 502, View.VISIBLE));
        // The instruction and preview entries start as View.GONE, so they stay hidden until other
        // code changes their visibility.
        navigationDrawerItemModels.add(new DrawerItemModel(context.getResources().getString(R.string.instruction), R.drawable.ic_instruction_sidebar, 503, View.GONE));
        navigationDrawerItemModels.add(new DrawerItemModel(context.getResources().getString(R.string.preview), R.drawable.ic_preview_sidebar, 504, View.GONE));
        navigationDrawerItemModels.add(new DrawerItemModel(context.getResources().getString(R.string.tutorial), R.drawable.ic_tutorial_sidebar, 505, View.VISIBLE));
        navigationDrawerItemModels.add(new DrawerItemModel(context.getResources().getString(R.string.log_off), R.drawable.ic_logout_sidebar, 506, View.VISIBLE));

        return navigationDrawerItemModels;
    }
}
