/*
 * Builds the main screen and routes its events to the services and panel controllers. onCreate
 * inflates the layout and makes the toolbar the action bar. It then lets the application's binder
 * fill every @Service and @Bind field, so code that touches those fields must run after that call.
 * The options menu opens drawers, toggles panels, changes the map, switches location or opens a
 * link URL read from the properties. Switching location on goes through a permission request whose
 * answer returns in onRequestPermissionsResult.
 */
package eu.wellatia.sidip.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toolbar;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import eu.wellatia.sidip.R;
import eu.wellatia.sidip.Singleton;
import eu.wellatia.sidip.context.annotations.Bind;
import eu.wellatia.sidip.context.annotations.Service;
import eu.wellatia.sidip.context.services.MapService;
import eu.wellatia.sidip.context.services.PropertiesService;
import eu.wellatia.sidip.controllers.BarController;
import eu.wellatia.sidip.controllers.LeftDrawerController;
import eu.wellatia.sidip.controllers.RightDrawerController;
import eu.wellatia.sidip.controllers.SearchController;
import eu.wellatia.sidip.controllers.TrafficInfoController;
import eu.wellatia.sidip.model.Source;
import eu.wellatia.sidip.model.properties.Key;

/**
 * The main screen: the map under a toolbar, the bar, search and traffic info panels, and the
 * filters (left) and details (right) drawers. Its lifecycle resumes, pauses and stops the services.
 */
public class MainActivity extends BaseActivity {

    /**
     * Ties the permission request in onLocation to its answer; answers with any other code are
     * ignored.
     */
    private static final int REQUEST_LOCATION = 1;

    /**
     * Null until the bind call in onCreate fills it, like every annotated field below.
     */
    @Service
    private MapService mapService;

    @Service
    private PropertiesService propertiesService;

    @Bind(R.id.drawer_layout)
    private DrawerLayout drawerLayout;

    @Bind(R.id.map)
    private MapView mapView;

    /**
     * The five controllers are bound from their layouts, and each gets onDestroy when the activity
     * is destroyed.
     */
    @Bind(value = R.id.layout_left_drawer, controller = true)
    private LeftDrawerController leftDrawerController;

    @Bind(value = R.id.layout_right_drawer, controller = true)
    private RightDrawerController rightDrawerController;

    @Bind(value = R.id.layout_bar, controller = true)
    private BarController barController;

    @Bind(value = R.id.layout_search, controller = true)
    private SearchController searchController;

    @Bind(value = R.id.layout_traffic_info, controller = true)
    private TrafficInfoController trafficInfoController;

    @Override
    public boolean isMain() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setActionBar((Toolbar) findViewById(R.id.toolbar));
        ((Singleton) getApplication()).bind(this, getWindow().getDecorView());
        // Registered after bind, since drawerLayout and leftDrawerController are still null before
        // it.
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {

            @Override
            public void onDrawerOpened(View drawerView) {
                // Only the left drawer reports opening and closing to its controller; the right
                // drawer's events are not forwarded here.
                if (drawerView == leftDrawerController.getRoot()) {
                    leftDrawerController.onOpened();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (drawerView == leftDrawerController.getRoot()) {
                    leftDrawerController.onClosed();
                }
            }
        });
        // MapService receives the map once it is ready, so it must already be injected, which bind
        // has done.
        mapView.getMapAsync(mapService);
    }

    @Override
    protected void onDestroy() {
        // Controllers are destroyed before the activity's own onDestroy runs.
        leftDrawerController.onDestroy();
        rightDrawerController.onDestroy();
        barController.onDestroy();
        searchController.onDestroy();
        trafficInfoController.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each showing of the menu, so the check mark follows MapService even when
        // location was switched on by the permission answer.
        menu.findItem(R.id.menu_location).setChecked(mapService.isLocationEnabled());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Link items only set this key and break out of the switch. Every other handled item
        // returns inside it, so the URL step below runs only for links.
        Key link = null;
        switch (item.getItemId()) {
            case R.id.menu_filters:
                drawerLayout.openDrawer(Gravity.START);
                return true;
            case R.id.menu_trains:
                onRightDrawer(Source.TRAIN);
                return true;
            case R.id.menu_stations:
                onRightDrawer(Source.STATION);
                return true;
            case R.id.menu_search:
                // Search and traffic info panels toggle: each tap flips the current visibility.
                searchController.setVisible(!searchController.isVisible());
                return true;
            case R.id.menu_traffic_info:
                trafficInfoController.setVisible(!trafficInfoController.isVisible());
                return true;
            case R.id.menu_extent:
                mapService.onExtent();
                return true;
            case R.id.menu_layer_normal:
                mapService.setLayer(GoogleMap.MAP_TYPE_NORMAL);
                return true;
            case R.id.menu_layer_satellite:
                mapService.setLayer(GoogleMap.MAP_TYPE_SATELLITE);
                return true;
            case R.id.menu_layer_terrain:
                mapService.setLayer(GoogleMap.MAP_TYPE_TERRAIN);
                return true;
            case R.id.menu_layer_hybrid:
                mapService.setLayer(GoogleMap.MAP_TYPE_HYBRID);
                return true;
            case R.id.menu_location:
                onLocation();
                return true;
            case R.id.menu_kd:
                link = Key.KD;
                break;
            case R.id.menu_lost_and_found:
                link = Key.LOST_AND_FOUND;
                break;
            case R.id.menu_time_table:
                link = Key.TIME_TABLE;
                break;
            case R.id.menu_user_manual:
                link = Key.USER_MANUAL;
                break;
            case R.id.menu_about:
                link = Key.ABOUT;
                break;
            case R.id.menu_privacy_policy:
                link = Key.PRIVACY_POLICY;
                break;
            case R.id.menu_where_to_buy:
                link = Key.WHERE_TO_BUY;
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // For example, the about item sets Key.ABOUT; its property string is parsed as a Uri and
        // opened with ACTION_VIEW by whatever app handles it.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(propertiesService.getString(link))));
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The array can be empty when the request is cancelled. Only the first answer is read,
        // which belongs to ACCESS_FINE_LOCATION as asked in onLocation.
        if (requestCode == REQUEST_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mapService.setLocationEnabled(true);
        }
    }

    /**
     * Shows the panel of the source, or closes the drawer when it already shows it.
     */
    private void onRightDrawer(Source source) {
        // For example, with trains tapped twice, the first tap shows TRAIN and opens the drawer,
        // and the second finds it open on TRAIN and closes it. Tapping stations while trains show
        // switches the source and keeps the drawer open.
        if (drawerLayout.isDrawerOpen(Gravity.END) && rightDrawerController.isSource(source)) {
            drawerLayout.closeDrawer(Gravity.END);
        } else {
            rightDrawerController.setSource(source);
            drawerLayout.openDrawer(Gravity.END);
        }
    }

    /**
     * Switches my location; switching it on asks for the location permission first.
     */
    private void onLocation() {
        // If location is on, it is switched off. If it is off and either location permission is
        // granted, it is switched on at once. Otherwise both permissions are requested and the
        // answer is awaited.
        if (mapService.isLocationEnabled()) {
            mapService.setLocationEnabled(false);
        } else if (((Singleton) getApplication()).hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                || ((Singleton) getApplication()).hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            mapService.setLocationEnabled(true);
        } else {
            // Both permissions are asked in one request; the answer comes back under
            // REQUEST_LOCATION.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        }
    }
}
