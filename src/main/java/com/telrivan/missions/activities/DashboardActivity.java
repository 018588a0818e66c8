/*
 * Hosts the main screen around a navigation drawer whose items have the ids 501 to 506. Each item
 * either swaps the fragment in the dashboard container, opens the base URL in a custom tab, shows
 * a welcome message loaded from the database, starts another activity or logs out.
 * onNavigationItemClick is the single dispatcher for drawer clicks, first launch and back presses,
 * and it records the chosen id in position. The custom tab service is bound in onStart and unbound
 * in onStop, and customTabsIntent stays null until onCustomTabsConnected builds it. Fragments call
 * the public methods to show or hide drawer items, lock the drawer and set the title.
 */
package com.telrivan.missions.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.telrivan.missions.R;
import com.telrivan.missions.adapters.NavigationDrawerAdapter;
import com.telrivan.missions.callbacks.OnNavigationItemClickListener;
import com.telrivan.missions.callbacks.SuccessCallback;
import com.telrivan.missions.customtab.CustomTabActivityHelper;
import com.telrivan.missions.customtab.WebviewFallback;
import com.telrivan.missions.database.DBHelper;
import com.telrivan.missions.fragments.MissionFragment;
import com.telrivan.missions.fragments.SendingMissionFragment;
import com.telrivan.missions.models.DrawerItemModel;
import com.telrivan.missions.utils.InstructionScreenDialog;
import com.telrivan.missions.utils.TelriVanCustomDialog;
import com.telrivan.missions.utils.TelriVanProgressDialog;
import com.telrivan.missions.utils.NavigationDrawerItems;
import com.telrivan.missions.utils.SavedPreference;
import com.telrivan.missions.utils.Utils;

import java.util.List;

public class DashboardActivity extends AppCompatActivity implements OnNavigationItemClickListener, View.OnClickListener, DrawerLayout.DrawerListener, CustomTabActivityHelper.ConnectionCallback {
    private DrawerLayout drawer;
    private CustomTabActivityHelper customTabActivityHelper;
    private CustomTabsIntent customTabsIntent;
    private List<DrawerItemModel> items;
    private NavigationDrawerAdapter navigationDrawerAdapter;
    private String toolbarTitle;
    /**
     * True from onResumeFragments until onPause, and exposed through isFragmentResumed.
     */
    private boolean fragmentResumed;
    public Toast toast;
    /**
     * Id of the last drawer action dispatched. It is saved under the key "position" and read by
     * onBackPressed to decide where back leads.
     */
    private int position;
    private FrameLayout frameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        Utils.updateLocale(DashboardActivity.this);


        Toolbar toolbar = findViewById(R.id.toolbar);
        frameLayout = findViewById(R.id.container_for_dashboard_fragment);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        toolbar.setNavigationOnClickListener(this);
        initSideBar();
        customTabActivityHelper = new CustomTabActivityHelper();
        customTabActivityHelper.setConnectionCallback(this);

        // On first creation the missions list (501) is dispatched.
        if (savedInstanceState == null) {
            this.onNavigationItemClick(getWindow().getDecorView(), 501);
        } else {
            this.onNavigationItemClick(getWindow().getDecorView(), position);
        }

        //check if preview mode is on
        SavedPreference savedPreference = new SavedPreference(DashboardActivity.this);
        // The preview item (504) follows the stored preference. This must run after initSideBar
        // has filled items, because the show and hide methods do nothing while items is null.
        if (savedPreference.canPreview()) {
            showPreview();
        } else {
            hidePreview();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        customTabActivityHelper.bindCustomTabsService(this);
    }

    @Override
    public void onNavigationItemClick(View view, int position) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        SavedPreference savedPreference = new SavedPreference(DashboardActivity.this);

        // The id is stored before the switch, so ids that leave the container as it is, such as
        // 502 or 505, also become the remembered position.
        this.position = position;

        switch (position) {
            case 501:
                // missions
                fragmentTransaction.replace(R.id.container_for_dashboard_fragment, new MissionFragment(), "missionFragment");
                fragmentTransaction.commit();
                break;
            case 502:
                // dashboard in a custom tab
                CustomTabActivityHelper.openCustomTab(this, customTabsIntent, Uri.parse(savedPreference.getBaseURL()), new WebviewFallback());
                break;
            case 503:
                // instructions
                boolean isInstructionCalled = savedPreference.isInstructionScreenCalled();
                if (!isInstructionCalled) {
                    new WelcomeMessageTask().execute();
                }
                break;
            case 504:
                // preview
                fragmentTransaction.replace(R.id.container_for_dashboard_fragment, MissionFragment.newInstance(true), "missionFragment");
                fragmentTransaction.commit();
                break;
            case 505:
                // tutorials
                Intent intent = new Intent(this, TutorialsActivity.class);
                intent.putExtra("isFirstTime", false);
                startActivity(intent);
                break;
            case 506:
                // log out
                savedPreference.logout();
                Intent loginIntent = new Intent(this, LoginActivity.class);
                // finish() takes this dashboard off the back stack once the login screen has
                // started. CLEAR_TOP also removes any activities above an existing LoginActivity.
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(loginIntent);
                finish();
                break;
        }
        // This runs for every id, unknown ones included, so every dispatch also closes the drawer.
        drawer.closeDrawer(GravityCompat.START);
    }

    @Override
    public void onCustomTabsConnected() {
        // Prefetches the base URL on the connected session, then builds the tab intent with a URL
        // bar that hides, the page title shown and the primary colour on the toolbar.
        customTabActivityHelper.mayLaunchUrl(Uri.parse(new SavedPreference(this).getBaseURL()), null, null);
        customTabsIntent = new CustomTabsIntent.Builder(customTabActivityHelper.getSession())
                .enableUrlBarHiding()
                .setShowTitle(true)
                .setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .build();
    }

    @Override
    public void onCustomTabsDisconnected() {
        customTabActivityHelper.unbindCustomTabsService(this);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        setToolbarTitle(toolbarTitle);
        Utils.hideKeyBoard(drawerView, DashboardActivity.this);
        // Refreshing the adapter when the drawer opens shows any item visibility changes made
        // while it was closed.
        navigationDrawerAdapter.notifyDataSetChanged();
        invalidateOptionsMenu();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        Utils.hideKeyBoard(drawerView, DashboardActivity.this);
        setToolbarTitle(toolbarTitle);
        invalidateOptionsMenu();
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    @Override
    public void onClick(View view) {
        // The toolbar navigation button lands here. While a SendingMissionFragment fills the
        // container, the drawer stays shut and an upload message is shown instead. The last toast
        // is cancelled first (a text toast has no view to ask whether it is still showing), so
        // repeated taps don't queue up toasts.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_for_dashboard_fragment);
        if (fragment instanceof SendingMissionFragment) {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(DashboardActivity.this, getString(R.string.mission_uploading_message), Toast.LENGTH_SHORT);
            toast.show();
        } else if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            drawer.openDrawer(GravityCompat.START);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("position", position);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Falls back to 0, an id that no switch case matches, when the key is missing.
        position = savedInstanceState.getInt("position", 0);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        fragmentResumed = true;
    }

    @Override
    protected void onPause() {
        fragmentResumed = false;
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back works in this order: an open drawer is closed first. On the missions or sending
        // screen, an exit confirmation is shown. From any other screen, back returns to preview if
        // 504 was the last dispatch, and to the missions list otherwise.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentById(R.id.container_for_dashboard_fragment);
            if (fragment instanceof MissionFragment) {
                showExitConfirmation(getResources().getString(R.string.message_confirmation_exit), fragmentManager);
            } else if (fragment instanceof SendingMissionFragment) {
                showExitConfirmation(getResources().getString(R.string.message_sending_data_confirmation_exit), fragmentManager);
            } else if (position == 504) {
                this.onNavigationItemClick(getWindow().getDecorView(), 504);
            } else {
                this.onNavigationItemClick(getWindow().getDecorView(), 501);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the callback leaves the helper holding no reference back to this activity.
        customTabActivityHelper.setConnectionCallback(null);
        customTabActivityHelper = null;
        customTabsIntent = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the bind in onStart, so the service is connected only while the activity is
        // visible.
        customTabActivityHelper.unbindCustomTabsService(this);
    }

    private void initSideBar() {
        ListView listView = findViewById(R.id.nav_view);
        items = NavigationDrawerItems.getNavigationDrawerBarItems(DashboardActivity.this);
        navigationDrawerAdapter = new NavigationDrawerAdapter(this, items, this);
        listView.setAdapter(navigationDrawerAdapter);
        drawer = findViewById(R.id.drawer_layout);
        // The toggle is only synced and never registered as a listener. This activity registers
        // itself as the DrawerListener, and onClick opens and closes the drawer.
        ActionBarDrawerToggle toggle =
                new ActionBarDrawerToggle(this, drawer, R.string.app_name,
                        R.string.app_name);
        drawer.addDrawerListener(this);
        toggle.syncState();
    }

    public void setToolbarTitle(String title) {
        // A null title is ignored and toolbarTitle keeps its last value, which the drawer
        // callbacks apply again.
        if (title != null && getSupportActionBar() != null) {
            toolbarTitle = title;
            getSupportActionBar().setTitle(title);
        }
    }

    public FrameLayout getFrameLayout() {
        return frameLayout;
    }

    /**
     * Reads the welcome message off the main thread while a progress dialog is shown, then shows
     * the message in an InstructionScreenDialog.
     */
    private class WelcomeMessageTask extends AsyncTask<Void, Void, Void> {
        private String message;
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = TelriVanProgressDialog.progressDialog(DashboardActivity.this);
            Utils.showProgressDialog(progressDialog,DashboardActivity.this);
        }

        @Override
        protected Void doInBackground(Void... params) {
            DBHelper dbHelper = new DBHelper(DashboardActivity.this);
            // Takes the "welcomeMessage" entry of the record returned for the stored mission id,
            // and closes the helper before returning.
            message = dbHelper.getWelcomeAndEndMessage(new SavedPreference(DashboardActivity.this).getMissionId())
                    .getString("welcomeMessage");
            dbHelper.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Utils.hideProgressDialog(progressDialog,DashboardActivity.this);
            // The dialog is skipped while the activity is finishing, so no dialog is attached to a
            // window that is going away.
            if (!isFinishing()) {
                new InstructionScreenDialog(DashboardActivity.this, message).show();

            }
        }
    }

    /**
     * Makes every drawer item with id 503 visible. items.set writes the same object back, so the
     * change lives in the model itself. Nothing happens while items is null or empty, as it is
     * before initSideBar.
     */
    public void showInstruction() {
        int i = 0;
        if (items != null && !items.isEmpty()) {
            for (DrawerItemModel drawerItemModel : items) {
                if (drawerItemModel.getId() == 503) {
                    drawerItemModel.setVisibility(View.VISIBLE);
                    items.set(i, drawerItemModel);
                }
                i++;
            }
            navigationDrawerAdapter.notifyDataSetChanged();
            invalidateOptionsMenu();
        }
    }

    /**
     * Same scan as showInstruction, but it sets item 503 to GONE.
     */
    public void hideInstruction() {
        int i = 0;
        if (items != null && !items.isEmpty()) {
            for (DrawerItemModel drawerItemModel : items) {
                if (drawerItemModel.getId() == 503) {
                    drawerItemModel.setVisibility(View.GONE);
                    items.set(i, drawerItemModel);
                }
                i++;
            }
            navigationDrawerAdapter.notifyDataSetChanged();
            invalidateOptionsMenu();
        }
    }

    /**
     * Same scan as showInstruction, but it makes item 504 (preview) visible.
     */
    public void showPreview() {
        int i = 0;
        if (items != null && !items.isEmpty()) {
            for (DrawerItemModel drawerItemModel : items) {
                if (drawerItemModel.getId() == 504) {
                    drawerItemModel.setVisibility(View.VISIBLE);
                    items.set(i, drawerItemModel);
                }
                i++;
            }
            navigationDrawerAdapter.notifyDataSetChanged();
            invalidateOptionsMenu();
        }
    }

    /**
     * Same scan as showPreview, but it sets item 504 to GONE.
     */
    public void hidePreview() {
        int i = 0;
        if (items != null && !items.isEmpty()) {
            for (DrawerItemModel drawerItemModel : items) {
                if (drawerItemModel.getId() == 504) {
                    drawerItemModel.setVisibility(View.GONE);
                    items.set(i, drawerItemModel);
                }
                i++;
            }
            navigationDrawerAdapter.notifyDataSetChanged();
            invalidateOptionsMenu();
        }
    }

    private void showExitConfirmation(String message, FragmentManager fragmentManager) {
        // The exit is confirmed first. Only when the user confirms does the callback finish every
        // activity with this activity's affinity.
        DialogFragment dialog = TelriVanCustomDialog.newInstance(message, true, new SuccessCallback() {
            @Override
            public void onSuccess() {
                exitApp();
            }
        });
        if (!dialog.isAdded())
            dialog.show(fragmentManager, null);
    }

    private void exitApp() {
        //finish all the activities and exit the app
        finishAffinity();
    }

    public boolean isFragmentResumed() {
        return fragmentResumed;
    }

    public void lockDrawer() {
        // The null check covers calls made before initSideBar has assigned drawer. Locking closed
        // stops the user from swiping the drawer open.
        if (drawer != null) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    public void unLockDrawer() {
        if (drawer != null) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }
}
