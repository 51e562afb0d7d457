/*
 * Shows points of interest on a Mapbox map next to a horizontal list of the same POIs, and marks
 * the phone's and the vehicle's positions with annotation symbols. Control starts in onCreateView,
 * which wires the views and network callbacks and requests the map. onMapReady then loads the
 * style, and setupMapStyle registers the icons, the POI source and layer, and the SymbolManager
 * before replaying machine state and asking for the phone location. Every position passes through
 * updateLocation, which moves the matching symbol, triggers the first POI load into poiList and
 * refreshes the adapter's reference point. poiList is the same instance the adapter reads, so each
 * loader appends to it and then notifies the adapter on the UI thread, while map taps, list
 * scrolling and filter buttons keep the highlighted symbol, list position and camera in step.
 */
package app.ui.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.location.Location
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.JsonObject
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.annotation.OnSymbolClickListener
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.Layer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.CustomGeometrySource
import com.misarex.app.MachApp
import com.misarex.app.poi.Poi
import com.misarex.app.poi.PoiManager
import com.misarex.app.ui.adapters.PoiAdapter
import com.misarex.app.ui.uiviews.UiMessages
import app.lights.handler.PoiGeometrySource
import app.dialogs.OkDialog
import app.dialogs.YesNoDialog
import app.utils.NetworkMonitor
import analytics.AppConstants
import analytics.BlePermissions
import app.device3.PropertyValue
import machine.data.MachineData
import misarex.com.machremote.R
import java.util.LinkedList

/**
 * Implements OnMapReadyCallback so getMapAsync in onCreateView calls back into onMapReady, and
 * OnMapClickListener so onMapClick receives the taps registered there.
 */
class PoiMapFragment : MachFragment(), OnMapReadyCallback, MapboxMap.OnMapClickListener {

    /**
     * Created once, from the first real phone fix that arrives while symbolManager exists;
     * updateLocation checks isInitialized before moving it.
     */
    private lateinit var phoneSymbol: Symbol
    /**
     * Stays null until a vehicle position arrives after the SymbolManager exists; the symbol click
     * listener compares tapped coordinates against it.
     */
    private var vehicleSymbol: Symbol? = null
    /**
     * Starts as the default location and is replaced only by real phone fixes in updateLocation.
     */
    private var phoneLocation = CUSTOM_LOCATION
    /**
     * Set by the first vehicle update; getCurrentLocation prefers it over the phone from then on.
     */
    private var vehicleLocation: Location? = null
    /**
     * Mutable holder rewritten by onStateChanged; onMachLocationChanged passes a copy, so later
     * writes here do not change the stored vehicleLocation.
     */
    private val machLocation = Location("MACHProvider")
    /**
     * Types ticked in the filter buttons, passed to every loadPois call; it starts empty and is
     * filled only by onFilterClicked.
     */
    private val selectedPoiTypes = ArrayList<Poi.Type>()
    /**
     * Same list instance the PoiAdapter receives in onCreateView, so changing it and notifying the
     * adapter refreshes the list; loads only append, and onFilterClicked is the only place that
     * clears it.
     */
    private val poiList = LinkedList<Poi>()

    private lateinit var mapBoxMap: MapboxMap
    private lateinit var mapView: MapView
    /**
     * Created in setupMapStyle once a style has loaded; while null, the safe calls in
     * updateLocation skip creating symbols.
     */
    private var symbolManager: SymbolManager? = null
    /**
     * The single highlighted POI; showSelectedSymbol deletes the old one before creating the next,
     * so at most one exists.
     */
    private var selectedSymbol: Symbol? = null
    private lateinit var btnMorePoi: Button
    private lateinit var mainFilterFab: FloatingActionButton
    private lateinit var campsFilterFab: FloatingActionButton
    private lateinit var serviceFilterFab: FloatingActionButton
    private lateinit var dealersFilterFab: FloatingActionButton
    private lateinit var noLocationFab: FloatingActionButton
    private lateinit var btnNoInternet: Button
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var poiRecyclerView: RecyclerView
    private lateinit var poiManager: PoiManager
    private lateinit var networkManager: NetworkMonitor

    /**
     * Assigned in setupMapStyle; onFilterClicked returns early until then because it filters this
     * layer.
     */
    private lateinit var poiLayer: Layer

    @SuppressLint("MissingPermission")
    private fun requestCurrentLocation() {
        val hasLocationPermission = BlePermissions.hasLocationPermission(requireContext())
        if (hasLocationPermission) {
            fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
                if (location != null) {
                    updateLocation(location, LocationSource.PHONE)
                } else {
                    updateLocation(CUSTOM_LOCATION, LocationSource.PHONE)
                }
                // The programmatic click reuses btnMorePoi's listener,
                // moveCameraToCurrentLocation, once the location is known.
                btnMorePoi.performClick()
            }
        } else {
            // Even the default location starts the first POI load here, because no vehicle is
            // known and poiList is still empty.
            updateLocation(CUSTOM_LOCATION, LocationSource.PHONE)
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
            noLocationFab.visibility = View.VISIBLE
            noLocationFab.setOnClickListener {
                showLocationPermissionDialog(it)
            }
        }
    }

    /**
     * The YesNoDialog passes the user's answer to openAppSettings as a Boolean.
     */
    private fun showLocationPermissionDialog(view: View) {
        val permissionDialog = YesNoDialog(
            activity,
            R.string.poi_loc_permission_explain,
            this::openAppSettings
        )
        permissionDialog.show()
    }

    /**
     * Opens this app's page in system settings, where location permission can be granted; a "no"
     * answer does nothing.
     */
    private fun openAppSettings(goToSettings: Boolean) {
        if (!goToSettings) return
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        val uri = Uri.fromParts("package", context?.packageName, null);
        intent.data = uri
        startActivity(intent)
    }

    /**
     * getApplicationInfo throws NameNotFoundException when the Google Maps package is absent,
     * which maps to false.
     */
    private fun hasGoogleMaps(activity: FragmentActivity): Boolean {
        return try {
            activity.packageManager?.getApplicationInfo("com.google.android.apps.maps", 0)
            true
        } catch (ignored: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Zoom 9 matches the threshold where updateMorePoiVisibility hides this button and the POI
     * layer starts allowing icon overlap; the animation takes 3 seconds.
     */
    private fun moveCameraToCurrentLocation(view: View) {
        val location = getCurrentLocation()
        val destination = CameraPosition.Builder()
            .target(LatLng(location.latitude, location.longitude))
            .zoom(9.0).build()
        val move = CameraUpdateFactory.newCameraPosition(destination)
        mapBoxMap.animateCamera(move, 3000)
    }

    /**
     * The camps button's visibility acts as the shared state, so all three sub-filters show and
     * hide together.
     */
    private fun toggleFilterFabs(view: View?) {
        if (campsFilterFab.visibility == View.GONE) {
            campsFilterFab.visibility = View.VISIBLE
            serviceFilterFab.visibility = View.VISIBLE
            dealersFilterFab.visibility = View.VISIBLE
        } else {
            campsFilterFab.visibility = View.GONE
            serviceFilterFab.visibility = View.GONE
            dealersFilterFab.visibility = View.GONE
        }
    }

    /**
     * Runs on every camera idle; zoom 8.5 shows the button, while 9.0 or more hides it.
     */
    private fun updateMorePoiVisibility(mapboxMap: MapboxMap) {
        if (mapboxMap.cameraPosition.zoom >= 9.0) {
            btnMorePoi.visibility = View.GONE
        } else {
            btnMorePoi.visibility = View.VISIBLE
        }
    }

    /**
     * Looks up the symbol's POI id in the adapter and scrolls the list to it. On a miss with
     * recursive set, loads POIs around the symbol, appends them and retries once with recursive
     * false, so a second miss loads nothing more. The symbol's data must hold an "id", as
     * showSelectedSymbol sets; otherwise id!! throws.
     */
    private fun selectPoi(symbol: Symbol, recursive: Boolean = true) {
        val adapter = poiRecyclerView.adapter as PoiAdapter
        val id = symbol.data?.asJsonObject?.getAsJsonPrimitive("id")?.asLong
        val position = adapter.indexOfId(id!!)
        if (position != -1) {
            // POI in data set, scroll to it
            poiRecyclerView.post {
                scrollToPosition(position)
            }
        } else if (recursive) {
            // POI not in data set, load it
            poiManager.loadPois(
                symbol.latLng.latitude,
                symbol.latLng.longitude,
                selectedPoiTypes
            ) {
                // Adds the nearby POIs to the shared list; the adapter notification and the single
                // retry run on the UI thread.
                poiList.addAll(it)
                activity?.runOnUiThread {
                    poiRecyclerView.adapter?.notifyDataSetChanged()
                    if (it.isNotEmpty())
                        selectPoi(symbol, false)
                    else
                        Log.w(LOG_TAG, "backend returned empty result for nearby POI")
                }
            }
        }
    }

    /**
     * Smooth scrolling animates to the item instead of jumping; the LinearSnapHelper then aligns
     * it.
     */
    private fun scrollToPosition(position: Int) {
        poiRecyclerView.smoothScrollToPosition(position)
    }

    /**
     * Replaces the highlight with a symbol whose icon name is poiType, which must match an image
     * registered in setupMapStyle such as "camp", labelled with name below the icon. The id goes
     * into the symbol's JSON data so selectPoi can read it back. symbolManager!! throws if no
     * style has been set up yet.
     */
    private fun showSelectedSymbol(
        id: Long,
        lat: Double,
        lng: Double,
        poiType: String,
        name: String
    ) {
        if (selectedSymbol != null)
            symbolManager!!.delete(selectedSymbol)
        selectedSymbol = symbolManager!!.create(
            SymbolOptions()
                .withLatLng(LatLng(lat, lng))
                .withIconImage(poiType)
                .withTextField(name)
                .withIconSize(0.4f)
                .withTextSize(11f)
                .withTextAnchor("top")
                .withIconAnchor("bottom")
        ) as Symbol
        val data = JsonObject()
        data.addProperty("id", id)
        selectedSymbol?.setData(data)
    }

    /**
     * Handles a position from either source. A real phone fix creates or moves phoneSymbol and
     * replaces phoneLocation, while the default location draws nothing. A vehicle position creates
     * or moves vehicleSymbol. It then loads POIs only if poiList is empty, and finally gives the
     * adapter the location that getCurrentLocation picks.
     */
    private fun updateLocation(location: Location, source: LocationSource) {
        if (source == LocationSource.PHONE && location != CUSTOM_LOCATION) {
            if (!this::phoneSymbol.isInitialized) {
                symbolManager?.let {
                    phoneSymbol = it.create(
                        SymbolOptions()
                            .withLatLng(LatLng(location.latitude, location.longitude))
                            .withIconImage("phone_loc")
                            .withIconSize(0.34F)
                            .withSymbolSortKey(0.1f)
                    ) as Symbol
                }
            } else {
                // setGeometry sets the new position, and updatePhoneSymbol hands it to the
                // SymbolManager on the UI thread.
                phoneSymbol.latLng.latitude = location.latitude
                phoneSymbol.latLng.longitude = location.longitude
                phoneSymbol.setGeometry(Point.fromLngLat(location.longitude, location.latitude))
                activity?.runOnUiThread {
                    updatePhoneSymbol()
                }
            }
            phoneLocation = location
        } else if (source == LocationSource.VEHICLE) {
            // Before symbolManager exists, this branch creates nothing and only vehicleLocation is
            // stored below.
            if (vehicleSymbol == null) {
                symbolManager?.let {
                    vehicleSymbol = it.create(
                        SymbolOptions()
                            .withLatLng(LatLng(location.latitude, location.longitude))
                            .withIconImage("vehicle_loc")
                            .withIconSize(0.34F)
                            .withSymbolSortKey(0.2f)
                    ) as Symbol
                }
            } else {
                vehicleSymbol?.latLng?.latitude = location.latitude
                vehicleSymbol?.latLng?.longitude = location.longitude
                vehicleSymbol?.setGeometry(Point.fromLngLat(location.longitude, location.latitude))
                activity?.runOnUiThread {
                    updateVehicleSymbol()
                }
            }
            vehicleLocation = location
        }

        // A phone fix with a known vehicle gives false, so no load; a vehicle update, or a phone
        // fix before any vehicle, gives true.
        val noVehicleOrNotPhone = vehicleLocation == null || source != LocationSource.PHONE

        val poiListEmpty = poiList.size == 0

        if (noVehicleOrNotPhone && poiListEmpty) {
            poiManager.loadPois(
                location.latitude,
                location.longitude,
                selectedPoiTypes
            ) {
                poiList.addAll(it)
                activity?.runOnUiThread {
                    poiRecyclerView.adapter?.notifyDataSetChanged()
                }
            }
        }

        // The cast relies on the PoiAdapter set in onCreateView; it receives the location used for
        // its distances or ordering.
        val adapter = poiRecyclerView.adapter as PoiAdapter
        adapter.setLocation(getCurrentLocation())
    }

    @SuppressLint("MissingPermission")
    override fun onMapReady(mapboxMap: MapboxMap) {
        Log.i(LOG_TAG, "MapBox map loaded.")
        mapBoxMap = mapboxMap
        val uiSettings = mapboxMap.uiSettings
        uiSettings.setRotateGesturesEnabled(false)
        uiSettings.setTiltGesturesEnabled(false)
        uiSettings.setZoomGesturesEnabled(true)
        val locationComponent = mapboxMap.locationComponent
        locationComponent.isLocationComponentEnabled = false
        mapboxMap.addOnMapClickListener(this)
        mapboxMap.addOnCameraIdleListener {
            updateMorePoiVisibility(mapboxMap)
        }
        setupMapStyleAsync(mapboxMap)
    }

    /**
     * Pushes the changed geometry to the rendered annotation; it does nothing while symbolManager
     * is null.
     */
    private fun updateVehicleSymbol() {
        symbolManager?.update(vehicleSymbol)
    }

    /**
     * Called only from the branch where phoneSymbol is already initialized.
     */
    private fun updatePhoneSymbol() {
        symbolManager?.update(phoneSymbol)
    }

    /**
     * Runs after each style load, including the reload when the network returns. Registers icon
     * images under the names used by the symbols and by the layer's "{type}" icon, adds the custom
     * POI source and layer, and creates a new SymbolManager. It then replays the current machine
     * state and asks for the phone location.
     */
    private fun setupMapStyle(mapboxMap: MapboxMap, style: Style) {
        style.addImage(
            "camp",
            UiMessages.getDrawable(context, R.drawable.ic_pin_camping)
        )
        style.addImage(
            "service",
            UiMessages.getDrawable(context, R.drawable.ic_pin_pza)
        )
        style.addImage(
            "parking",
            UiMessages.getDrawable(context, R.drawable.ic_pin_parkinglot)
        )
        style.addImage(
            "dealer",
            UiMessages.getDrawable(context, R.drawable.ic_pin_mechanic)
        )
        style.addImage(
            "dealer_am",
            UiMessages.getDrawable(context, R.drawable.ic_pin_adria_dealers)
        )
        style.addImage(
            "phone_loc",
            UiMessages.getDrawable(context, R.drawable.ic_pin_my_location)
        )
        style.addImage(
            "vehicle_loc",
            UiMessages.getDrawable(context, R.drawable.ic_pin_ad_location)
        )

        // The source gets its features from PoiGeometrySource backed by poiManager; the layer and
        // onMapClick read their "type", "name" and "id" properties.
        style.addSource(
            CustomGeometrySource("source_id", PoiGeometrySource(poiManager))
        )

        // "{type}" picks the registered image whose name equals the feature's type. The step
        // expression keeps overlap off below zoom 9 and allows it at 9 and above.
        poiLayer = SymbolLayer("layer_id", "source_id").withProperties(
            PropertyFactory.iconImage("{type}"),
            PropertyFactory.iconSize(0.34f),
            PropertyFactory.iconAnchor("bottom"),
            PropertyFactory.iconIgnorePlacement(true),
            PropertyFactory.iconAllowOverlap(
                Expression.step(
                    Expression.zoom(),
                    Expression.literal(false),
                    Expression.stop(9.0, true)
                )
            ),
            PropertyFactory.textColor(Color.parseColor("#FF0000")),
            PropertyFactory.textField(Expression.get("name")),
            PropertyFactory.textAnchor("top"),
            PropertyFactory.textSize(11f)
        )
        // "layer_id" is the layer queried for taps in onMapClick(); renaming it here breaks POI selection.
        style.addLayer(poiLayer)
        // Overlap and ignore-placement are enabled so the phone, vehicle and highlight symbols are
        // drawn even where they collide with other labels.
        symbolManager = SymbolManager(mapView, mapboxMap, style)
        symbolManager!!.setIconAllowOverlap(true)
        symbolManager!!.setTextAllowOverlap(true)
        symbolManager!!.setIconIgnorePlacement(true)
        // Handles only taps on the vehicle symbol, matched by exact latitude and longitude
        // equality with vehicleSymbol's position; the return value reports whether the click was
        // handled.
        symbolManager?.addClickListener(object : OnSymbolClickListener {
            override fun onAnnotationClick(symbol: Symbol?): Boolean {
                if (symbol == null) return false
                val vehicleSymbol = this@PoiMapFragment.vehicleSymbol ?: return false
                val vehicleCoords = vehicleSymbol.latLng
                val isVehicle = symbol.geometry.latitude() == vehicleCoords.latitude &&
                        symbol.geometry.longitude() == vehicleCoords.longitude
                if (isVehicle) { // We have a vehicle.
                    val activity = this@PoiMapFragment.activity
                    if (activity != null) {
                        // Without Google Maps installed, shows an explanation instead of the
                        // navigate prompt and reports the click as unhandled.
                        if (!hasGoogleMaps(activity)) {
                            activity.runOnUiThread { this@PoiMapFragment.showGoogleMapsMissingDialog(activity) }
                            return false
                        }
                        activity.runOnUiThread { this@PoiMapFragment.showNavigateDialog(activity, vehicleCoords) }
                    }
                    return true
                }
                return false
            }
        })
        // machHandler's current state goes through onStateChanged so a known vehicle position
        // reaches the new manager.
        onStateChanged(null, machHandler.getState2())
        requestCurrentLocation()
    }

    /**
     * Informs the user that Google Maps is not installed, with a single close button.
     */
    private fun showGoogleMapsMissingDialog(activity: FragmentActivity) {
        OkDialog(
            activity, activity.getString(R.string.cannot_open_location_google_maps_not_installed),
            activity.getString(R.string.close)
        ).show()
    }

    /**
     * A "yes" answer starts Google Maps navigation to the vehicle, and exceptions thrown within
     * the callback are logged.
     */
    private fun showNavigateDialog(activity: FragmentActivity, vehicleCoords: LatLng) {
        val dialog = YesNoDialog(
            activity,
            R.string.navigate_to_my_vehicle_prompt
        ) { yes ->
            try {
                if (yes) {
                    this.activity?.runOnUiThread {
                        launchGoogleMapsNavigation(vehicleCoords)
                    }
                }
            } catch (e: Exception) {
                Log.e(LOG_TAG, "Error opening Google maps for navigation to my vehicle.", e)
            }
        }
        dialog.show()
    }

    /**
     * The destination is passed as daddr, so a vehicle at 45.1, 14.2 gives daddr=45.1,14.2;
     * setPackage limits the intent to the Google Maps app.
     */
    private fun launchGoogleMapsNavigation(vehicleCoords: LatLng) {
        val uri = Uri.parse("http://maps.google.com/maps?daddr=${vehicleCoords.latitude},${vehicleCoords.longitude}")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.setPackage("com.google.android.apps.maps")
        startActivity(intent)
    }

    /**
     * The copy keeps the location held in vehicleLocation separate from machLocation, which is
     * mutated again on the next state change.
     */
    private fun onMachLocationChanged() {
        updateLocation(
            Location(machLocation),
            LocationSource.VEHICLE
        )
    }

    /**
     * Only the target is set, so the camera keeps its current zoom while panning for 1 second.
     */
    private fun moveCameraToPoi(poi: Poi) {
        val destinationPosition = CameraPosition.Builder()
            .target(LatLng(poi.latitude, poi.longitude))
            .build()
        val moveCamera = CameraUpdateFactory.newCameraPosition(destinationPosition)
        mapBoxMap.animateCamera(moveCamera, 1000)
    }

    /**
     * Toggles the tapped filter's selection and tint, rebuilds selectedPoiTypes from all three
     * buttons, empties poiList, and reloads around getCurrentLocation. It then restricts the layer
     * to features matching any selected type, and does nothing before the style exists.
     */
    private fun onFilterClicked(view: View) {
        if (!this::poiLayer.isInitialized) return
        view.isSelected = !view.isSelected
        if (view.isSelected) {
            view.backgroundTintList = ColorStateList.valueOf(
                UiMessages.resolveThemeAttr(
                    context,
                    R.attr.color_active_data
                )
            )
        } else {
            view.backgroundTintList = ColorStateList.valueOf(
                UiMessages.resolveThemeAttr(
                    context,
                    R.attr.button_background_color
                )
            )
        }

        // The list is cleared now, but the adapter hears of it only when the reload callback
        // notifies it.
        selectedPoiTypes.clear()
        poiList.clear()

        val filters = ArrayList<Expression>()
        if (campsFilterFab.isSelected) {
            filters.add(Expression.eq(Expression.get("type"), Expression.literal("camp")))
            selectedPoiTypes.add(Poi.Type.CAMP)
        }
        if (serviceFilterFab.isSelected) {
            filters.add(Expression.eq(Expression.get("type"), Expression.literal("service")))
            selectedPoiTypes.add(Poi.Type.SERVICE)
        }
        if (dealersFilterFab.isSelected) {
            filters.add(Expression.eq(Expression.get("type"), Expression.literal("dealer")))
            selectedPoiTypes.add(Poi.Type.DEALER)
        }

        // Deselecting the last type clicks the same button again, which reselects it and reruns
        // this method with one type, so one filter always stays on. Example: only camps on, tap
        // camps, nothing selected, click again, camps selected and reloaded; the outer call then
        // returns.
        if (selectedPoiTypes.size == 0) {
            view.performClick()
            return
        }

        getCurrentLocation().let { location ->
            poiManager.loadPois(location.latitude, location.longitude, selectedPoiTypes) {
                poiList.addAll(it)
                activity?.runOnUiThread {
                    poiRecyclerView.adapter?.notifyDataSetChanged()
                }
            }
        }

        // With camps and dealers on, the filter is type == "camp" or type == "dealer".
        val filter = Expression.any(*filters.toTypedArray())
        val styleLayer = poiLayer as SymbolLayer
        styleLayer.setFilter(filter)
    }

    // Vehicle location first, then a known phone location, else the default location
    private fun getCurrentLocation(): Location {
        return if (vehicleLocation != null) {
            vehicleLocation!!
        } else if (phoneLocation.latitude != 0.0) {
            phoneLocation
        } else {
            CUSTOM_LOCATION
        }
    }

    /**
     * Returns no view if the application is not the expected app class or the context is missing.
     * Otherwise it reports the screen, takes poiManager and the network monitor from the app,
     * registers connectivity callbacks, starts Mapbox and the async map, and wires the filter
     * buttons, location client and POI list.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val app = activity?.application as? MachApp
        if (app == null || context == null) {
            Log.e(LOG_TAG, "Application context is null")
            return null
        }
        app.sendScreenEvent(AppConstants.Screen.SCREEN_MAIN_POI.name)
        phoneLocation.latitude
        phoneLocation.latitude
        poiManager = app.poiManager
        networkManager = app.locationService
        // On reconnect, hides the offline button and reloads the style, which reruns
        // setupMapStyle; mapBoxMap must already be set by onMapReady or the lateinit read throws.
        networkManager.addCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                activity?.runOnUiThread {
                    btnNoInternet.visibility = View.GONE
                    setupMapStyleAsync(mapBoxMap)
                }
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                activity?.runOnUiThread {
                    btnNoInternet.visibility = View.VISIBLE
                }
            }
        })
        // Configure Mapbox
        Mapbox.getInstance(requireActivity(), getString(R.string.mapbox_access_token))
        val view = inflater.inflate(R.layout.fragment_mapbox_poi, container, false)
        mapView = view.findViewById<View>(R.id.mapView) as MapView
        // Gives the MapView its saved state before requesting the map; getMapAsync later calls
        // onMapReady.
        mapView.onCreate(savedInstanceState)
        mapView.getMapAsync(this)
        btnMorePoi = view.findViewById(R.id.btn_see_all)
        btnNoInternet = view.findViewById(R.id.btn_internet)
        // The button's starting state comes from the monitor's connected flag; later changes
        // arrive through the callbacks above.
        if (!networkManager.connected.get()) {
            btnNoInternet.visibility = View.VISIBLE
        }
        btnMorePoi.setOnClickListener {
            moveCameraToCurrentLocation(it)
        }
        mainFilterFab = view.findViewById(R.id.filter_fab)
        campsFilterFab = view.findViewById(R.id.filter_camps_fab)
        // All three filters start selected and tinted active, while the layer starts unfiltered
        // and selectedPoiTypes stays empty until a filter is clicked.
        campsFilterFab.isSelected = true
        campsFilterFab.backgroundTintList =
            ColorStateList.valueOf(
                UiMessages.resolveThemeAttr(
                    context,
                    R.attr.color_active_data
                )
            )
        serviceFilterFab = view.findViewById(R.id.filter_service_fab)
        serviceFilterFab.isSelected = true
        serviceFilterFab.backgroundTintList =
            ColorStateList.valueOf(
                UiMessages.resolveThemeAttr(
                    context,
                    R.attr.color_active_data
                )
            )
        dealersFilterFab = view.findViewById(R.id.filter_dealer_fab)
        dealersFilterFab.isSelected = true
        dealersFilterFab.backgroundTintList =
            ColorStateList.valueOf(
                UiMessages.resolveThemeAttr(
                    context,
                    R.attr.color_active_data
                )
            )
        mainFilterFab.setOnClickListener { v -> toggleFilterFabs(v) }
        campsFilterFab.setOnClickListener(filterClickListener)
        serviceFilterFab.setOnClickListener(filterClickListener)
        dealersFilterFab.setOnClickListener(filterClickListener)
        noLocationFab = view.findViewById(R.id.no_loc_fab)
        // Built from the application rather than the activity.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(app)
        val bottomSheet: ConstraintLayout = view.findViewById(R.id.bottom_sheet)
        poiRecyclerView = bottomSheet.findViewById(R.id.poiRecyclerView)
        poiRecyclerView.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // No vehicle or phone fix exists yet, so the adapter starts from the default location.
        val adapter = PoiAdapter(poiList, poiManager.languageCode(), getCurrentLocation())
        poiRecyclerView.adapter = adapter

        // Snapping settles the list on a single item after a fling.
        val snapHelper = LinearSnapHelper()
        snapHelper.attachToRecyclerView(poiRecyclerView)

        poiRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // When scrolling stops, the first visible item becomes the selection: it is
            // highlighted on the map and the camera pans to it. NO_POSITION, as with an empty
            // list, is ignored.
            override fun onScrollStateChanged(recyclerView: RecyclerView, state: Int) {
                if (state == RecyclerView.SCROLL_STATE_IDLE) {
                    val adapter = poiRecyclerView.adapter as PoiAdapter
                    val layout = recyclerView.layoutManager as LinearLayoutManager
                    val position = layout.findFirstVisibleItemPosition()
                    if (position == RecyclerView.NO_POSITION) return
                    val poi: Poi = adapter.getPoiAt(position)
                    showPoi(poi)
                    moveCameraToPoi(poi)
                }
            }
        })

        return view
    }

    /**
     * The icon name is the enum's lowercase name, for example CAMP gives "camp", which must match
     * an image registered in setupMapStyle.
     */
    fun showPoi(poi: Poi) {
        val id: Long = poi.id
        val lat: Double = poi.latitude
        val lng: Double = poi.longitude
        val poiType: String = poi.type.toString().lowercase()
        val name = poi.name
        this.showSelectedSymbol(id, lat, lng, poiType, name)
    }

    /**
     * Each completed load calls setupMapStyle with the new style.
     */
    fun setupMapStyleAsync(mapboxMap: MapboxMap) {
        mapboxMap.setStyle("mapbox://styles/mapbox/streets-v11") { setupMapStyle(mapboxMap, it) }
    }

    /**
     * Code 1 matches the request in requestCurrentLocation; on a grant the button is hidden and
     * the location is requested again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                noLocationFab.visibility = View.GONE
                requestCurrentLocation()
            }
        }
    }

    /**
     * Updates the vehicle position when either GPS key is present; a missing key becomes 0.0, so
     * only GPS_LATITUDE = 45.0 yields (45.0, 0.0). The update then runs on the UI thread.
     */
    override fun onStateChanged(error: Throwable?, values: Map<String, PropertyValue>?) {
        if (values == null) return

        if (values.containsKey("GPS_LATITUDE") ||
            values.containsKey("GPS_LONGITUDE")
        ) {
            machLocation.latitude = values["GPS_LATITUDE"]?.asDouble() ?: 0.0
            machLocation.longitude = values["GPS_LONGITUDE"]?.asDouble() ?: 0.0
            activity?.runOnUiThread {
                onMachLocationChanged()
            }
        }
    }

    override fun onConfigChanged(machineData: MachineData?) {
        // Do nothing
    }

    /**
     * Queries rendered features of "layer_id" at the tapped point, highlights the first one and
     * selects it in the list. It returns true when a POI was hit and false otherwise, and expects
     * a Point geometry and "id", "type" and "name" properties.
     */
    override fun onMapClick(point: LatLng): Boolean {
        val screenPoint = mapBoxMap.projection.toScreenLocation(point)
        val features = mapBoxMap.queryRenderedFeatures(screenPoint, "layer_id")
        if (features.size == 0) return false
        val feature = features[0]
        val coordinates = feature.geometry() as Point
        val poiId = feature.getNumberProperty("id").toLong()
        val lat: Double = coordinates.latitude()
        val lng: Double = coordinates.longitude()
        val poiType = feature.getStringProperty("type")
        val name = feature.getStringProperty("name")

        showSelectedSymbol(poiId, lat, lng, poiType, name)
        // selectedSymbol was just created by showSelectedSymbol, so the !! holds here.
        selectPoi(selectedSymbol!!)

        return true
    }

    companion object {

        private val LOG_TAG = PoiMapFragment::class.simpleName

        /**
         * Fallback when neither a phone nor a vehicle position is known; updateLocation compares
         * against this object to skip drawing a phone symbol for it.
         */
        private val CUSTOM_LOCATION: Location = Location("Custom provider").apply {
            latitude = 52.52
            longitude = 13.404
        }
    }

    /**
     * Tells updateLocation which symbol and which stored location to update.
     */
    enum class LocationSource {
        PHONE, VEHICLE
    }

    /**
     * One listener is shared by the three sub-filter buttons, so onFilterClicked receives
     * whichever one was tapped.
     */
    private val filterClickListener = View.OnClickListener { v: View -> onFilterClicked(v) }
}
