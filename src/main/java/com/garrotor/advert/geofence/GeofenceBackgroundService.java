/*
 * Runs the background geofencing loop: on start it restores stored regions or, on first launch,
 * clears every geofence; then one Timer runs a one-shot query task and periodic sort and dispatch
 * tasks. Sort results go through updateMonitoredRegions, which diffs them against monitoredRegions
 * and issues remove and add requests. Their GeofenceRequestResultHandler callbacks update that
 * list, persist its ids and record START or END events. A stop action sets finishing, cancels the
 * timer and removes all geofences, and the result handler then dispatches events and stops the
 * service. Gimbal is started, restarted or shut down alongside, driven by GimbalSettings.
 */
package com.garrotor.advert.geofence;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.IBinder;
import android.text.TextUtils;

import com.gimbal.internal.service.GimbalService;
import com.gimbal.internal.service.GimbalServiceStartStopReceiver;
import com.garrotor.advert.gimbal.GimbalSettings;
import com.garrotor.advert.gimbal.GimbalWrapper;
import com.garrotor.advert.internal.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GeofenceBackgroundService extends Service {

	static final String ACTION_START = "start";
	static final String ACTION_STOP = "stop";
	static final String ACTION_START_STOP_GIMBAL = "start_stop_gimbal";
	
	/**
	 * Static so isRunning answers across instances; set by the first start action and cleared only
	 * in onDestroy, so a second start on a live service does nothing.
	 */
	private static boolean running = false;
	/**
	 * Threshold for handing the list to GeofenceRegionsSortTask: 99 loaded regions are monitored
	 * as they are, while 100 or more are passed with the last location and this limit.
	 */
	private static final short MAX_REGIONS_PER_SORT = 100;
	
	/**
	 * Set by the stop action and never cleared on this instance. Once true, new commands are
	 * ignored, scheduleTasks does nothing and every request callback ends in finishAndStop.
	 * Volatile because timer threads and callbacks read it.
	 */
	private volatile boolean finishing = false;
	
	private LocationProvider locationProvider;
    private GimbalWrapper gimbalWrapper;
	private Timer timer;
	/**
	 * Regions currently registered as geofences. Iteration and multi-step reads hold the list's
	 * own lock, as the synchronized-list wrapper requires; single add, remove and clear calls rely
	 * on the wrapper.
	 */
	private List<GeofenceRegion> monitoredRegions = Collections.synchronizedList(new ArrayList<GeofenceRegion>());

    public static boolean isRunning() {
		return running;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A binder is returned only when the intent carries debugmode=true; otherwise binding
		// yields null.
		boolean debugMode = intent.getBooleanExtra("debugmode", false);
		return debugMode ? new GeofenceBackgroundServiceBinder(this) : null;
	}
	
	void triggerQueryTask() {
        runQueryTask();
	}
	
	void dispatchEvents() {
        dispatchEventsTask();
	}
	
	String[] getMonitoredRegionIds() {
		synchronized (monitoredRegions) {
	        return GeofenceUtils.getRegionIds(monitoredRegions);	
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		Logger.debug("GeofenceBackgroundService - created");

		locationProvider = new LocationProvider(getApplicationContext());
        locationProvider.start();
        
        updateGimbalState(false);
	}

    /**
     * With Gimbal enabled and a non-empty key, components are re-enabled and any existing wrapper
     * is destroyed so only one stays live; then a new one is initialized and GIMBAL_START is sent.
     * An empty key changes nothing. With Gimbal disabled, components are turned off only when the
     * flag is false, as onCreate passes.
     */
    private void updateGimbalState(boolean onCreate) {
        if (GimbalSettings.isGimbalEnabled(this)) {
            String apiKey = GimbalSettings.getGimbalAPIKey(this);
            if (!TextUtils.isEmpty(apiKey)) {
                setGimbalComponentsEnabled(this, true);
                stopGimbal();
                gimbalWrapper = new GimbalWrapper();
                gimbalWrapper.initialize(getApplication(), apiKey);
                GimbalEventHandler.sendEvent(getApplicationContext(), "GIMBAL_START");
            }
        } else if (!onCreate) {
            setGimbalComponentsEnabled(this, false);
        }
    }

    private void setGimbalComponentsEnabled(Context context, boolean enable) {
        // Enabling restores the manifest's default state rather than forcing it on; DONT_KILL_APP
        // keeps the process alive through the change.
        final int stateValue =  enable ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        
        try {
            PackageManager pm = context.getPackageManager();
            pm.setComponentEnabledSetting(new ComponentName(context, GimbalServiceStartStopReceiver.class), stateValue,
                    PackageManager.DONT_KILL_APP);
            
            pm.setComponentEnabledSetting(new ComponentName(context, GimbalService.class), stateValue, PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            Logger.warn("enableGimbalComponents: " + e.getMessage());
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system redelivers a null intent when it restarts this START_STICKY service, so it is
		// treated as a start.
		if (intent == null) {
			intent = new Intent(ACTION_START);
		}

		if (finishing) {
			Logger.debug("GeofenceBackgroundService - " + intent.getAction() + " action ignored - isRunning:" + running + ", isFinishing:" + finishing);
		} else {
			if (!running && ACTION_START.equals(intent.getAction())) {
				running = true;
				
				Logger.debug("GeofenceBackgroundService - started");
					
				GeofenceUtils.sendServiceEvent(getApplicationContext(), "GEOFENCE_SERVICE_ENABLED");

                // Clearing everything and then querying is chained through InitialRegionsHandler,
                // whose callback runs the query once the removal succeeds or fails.
                if (GeofenceSettings.isFirstLaunch(getApplicationContext())) {
                    // 1. Remove all geofences; the query task runs afterwards
                    GeofenceUtils.removeAllGeofences(getApplicationContext(), new InitialRegionsHandler(null));
                    
                    // 2. Set the not firstLaunch flag
                    GeofenceSettings.setFirstLaunch(getApplicationContext(), false);
                } else {
                    // Persisted regions are re-registered; InitialRegionsHandler adds them to
                    // monitoredRegions without START events and then runs the query. With nothing
                    // stored, the query runs at once.
                    new LoadRegionsTask(getApplicationContext(), new RegionsLoadedListener() {
                        @Override
                        public void onRegionsLoaded(List<GeofenceRegion> regions) {
                            if (regions == null || regions.isEmpty()) {
                                runQueryTask();
                            } else {

                                // Start monitoring currently stored regions
                                GeofenceUtils.addGeofences(getApplicationContext(), GeofenceUtils.toGeofences(regions),
                                        new InitialRegionsHandler(regions));
                            }
                        }
                    }).execute();
                }
			}

			// finishing is set before the removal so its callback takes the finishAndStop path
			// instead of continuing.
			if (running && ACTION_STOP.equals(intent.getAction())) {
				finishing = true;

				Logger.debug("GeofenceBackgroundService - stopped");
				
				removeAllGeofences();
			}
			
			// Stop also enters this block, so Gimbal is re-evaluated on stop as well as on the
			// start_stop_gimbal action.
			if(running && (ACTION_START_STOP_GIMBAL.equals(intent.getAction()) || ACTION_STOP.equals(intent.getAction()))){
			        if(null == gimbalWrapper && !GimbalSettings.isGimbalEnabled(this)){
			                // do nothing if gimbal is not in use
			                return START_STICKY;
			        }
			        
			        // Passing true restarts the wrapper with the current key and never disables
			        // components. When disabled, the wrapper is destroyed, GimbalService is
			        // stopped and its components are disabled.
			        if(GimbalSettings.isGimbalEnabled(this)){
			            // load the gimbal api key and everything
			            updateGimbalState(true);
			        }else {
			            // clear the manager and stop the service
			            stopGimbal();
			            Intent gimbalService = new Intent(this, GimbalService.class);
			            stopService(gimbalService);
			            // disable the Gimbal components
			            setGimbalComponentsEnabled(this, false);
			        }
			}
		}
		
		return START_STICKY;
	}
	
	private void removeAllGeofences() {
		// Timers go first so no query or sort can add geofences while the removal is pending.
		cancelScheduledTasks();

		GeofenceUtils.removeAllGeofences(getApplicationContext(), new GeofenceRequestResultHandler());
	}
	
	private void finishAndStop() {
		// Dispatching before stopSelf gives the END events stored by the final removal a dispatch
		// attempt.
		dispatchEventsTask();
		stopSelf(); // Stop the service
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        Logger.debug("GeofenceBackgroundService - destroyed");
        
        // Reset here so the next instance of the service can accept a start action again.
        running = false;
        
        locationProvider.stop();
        
        GeofenceUtils.sendServiceEvent(getApplicationContext(), "GEOFENCE_SERVICE_DISABLED");
        
        stopGimbal();
    }
    
    private void stopGimbal() {
        if(null != gimbalWrapper){
            gimbalWrapper.destroy(this);
            gimbalWrapper = null;
        }
    }
	
	/**
	 * Shares the service monitor with scheduleTasks, so a cancel and a reschedule from timer
	 * threads and callbacks never run at the same time. Cancelling from inside a running timer
	 * task lets that task finish.
	 */
	private synchronized void cancelScheduledTasks() {
		if (timer != null) {
			Logger.debug("GeofenceBackgroundService - cancel tasks");
			
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}
	
	private void rescheduleQueryTask() {
		scheduleTasks(GeofenceSettings.getPeriodForQueryTask(getApplicationContext()));
	}
	
	/**
	 * Replaces the timer: the query runs once after queryTaskDelay, while sort and dispatch run at
	 * once and then every configured period. Each query reschedules the whole set on completion,
	 * which also restarts the sort and dispatch cycles.
	 */
	private synchronized void scheduleTasks(final long queryTaskDelay) {
		if (!finishing) {
			cancelScheduledTasks();
			
			Logger.debug("GeofenceBackgroundService - schedule tasks");
			
			timer = new Timer();
			// 1. Schedule query geofences task
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					runQueryTask();
				}
			}, queryTaskDelay);
			// 2. Schedule sort geofences task
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					runSortTask();
				}
			}, 0, GeofenceSettings.getPeriodForSortTask(getApplicationContext()));
			// 3. Schedule dispatch events task
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					dispatchEventsTask();
				}
			}, 0, GeofenceSettings.getPeriodForDispatchEventsTask(getApplicationContext()));
		}
	}
	
	/**
	 * Always ends in a reschedule: 15 minutes when no location is known, otherwise the query
	 * period (default 12 hours) once the query task finishes or fails, so a failed query never
	 * stops the loop.
	 */
	private void runQueryTask() {
		Logger.debug("GeofenceBackgroundService - do query task...");

       	// At the start, cancel the scheduled tasks and reschedule regardless of outcome of the query task.
       	// (error, null location etc)
        cancelScheduledTasks();

		Location location = locationProvider.getLastLocation();
		
		if(null == location){
		    scheduleTasks(15 * 60 * 1000l); // 15 minutes	
		}else{
		    new QueryGeofencesTask(getApplicationContext(), location, 
	            new QueryTaskListener(){
	            
	                @Override
	                public void onQueryFinished(List<Object> regions) {
	                    rescheduleQueryTask();
	                }
	
	                @Override
	                public void onQueryFailed(Exception exception) {
	                    rescheduleQueryTask();

	                }
	            }
	            ).execute();  
	    }
	}
	
	private void runSortTask() {
		Logger.debug("GeofenceBackgroundService - do sort task...");

		final Location location = locationProvider.getLastLocation();
		
		if(null != location){
			        new LoadRegionsForSortTask(getApplicationContext(), new RegionsLoadedListener() {
				
					@Override
					public void onRegionsLoaded(List<GeofenceRegion> regions) {
						if (regions.size() < MAX_REGIONS_PER_SORT) {
							updateMonitoredRegions(regions);
						} else {
							new GeofenceRegionsSortTask(regions, location, MAX_REGIONS_PER_SORT, new GeofenceRegionsSortTask.Listener() {
	
								@Override
								public void onFinished(List<GeofenceRegion> regions) {
									updateMonitoredRegions(regions);
								}
	
							}).execute();
						}
					}
				}
				).execute();
		}
	}
	private void dispatchEventsTask() {
		Logger.debug("GeofenceBackgroundService - dispatch events...");

		new DispatchEventsTask(getApplicationContext()).execute();
	}
	
	/**
	 * Computes the diff under the list's lock, then issues one request. Removals go first and
	 * carry the additions in the handler, which adds them after a successful removal. Example:
	 * monitored {A, B} and new {B, C} remove A, then add C. Equal sets only log; a null or empty
	 * list removes every geofence. monitoredRegions itself changes only in the result callbacks.
	 */
	private void updateMonitoredRegions(List<GeofenceRegion> newRegions) {
		if(null != newRegions && !newRegions.isEmpty()){
			List<GeofenceRegion> regionsToAdd = new ArrayList<GeofenceRegion>();
			List<GeofenceRegion> regionsToRemove = new ArrayList<GeofenceRegion>();
			
			synchronized (monitoredRegions) {
				for (GeofenceRegion region : newRegions) {
					if (!monitoredRegions.contains(region)) {
						regionsToAdd.add(region);
					}
				}
				
				for (GeofenceRegion region : monitoredRegions) {
					if (!newRegions.contains(region)) {
						regionsToRemove.add(region);
					}
				}
			}
			
			if (!regionsToRemove.isEmpty()) {
				GeofenceUtils.removeGeofences(getApplicationContext(), GeofenceUtils.toGeofences(regionsToRemove), new GeofenceRequestResultHandler(regionsToRemove, regionsToAdd));
				
			} else if (!regionsToAdd.isEmpty()) {
				GeofenceUtils.addGeofences(getApplicationContext(), GeofenceUtils.toGeofences(regionsToAdd), new GeofenceRequestResultHandler(null, regionsToAdd));
				
			} else {
				Logger.debug("GeofenceBackgroundService - 0 geofences to add/remove");
			}
		}else{
		    GeofenceUtils.removeAllGeofences(getApplicationContext(), new GeofenceRequestResultHandler());
		}
	}
	
	/**
	 * Snapshots the current ids and persists them asynchronously after each change to
	 * monitoredRegions.
	 */
	private void saveMonitoredRegions() {
		new SaveMonitoredRegionIdsTask(getApplicationContext(), getMonitoredRegionIds()).execute();
	}
	
	/**
	 * Marks a startup request: added regions get no START events, and the query task runs once the
	 * request completes, whether it succeeded or failed.
	 */
	private class InitialRegionsHandler extends GeofenceRequestResultHandler {
	    public InitialRegionsHandler(List<GeofenceRegion> regionsToAdd) {
	        super();
	        
	        this.regionsToRemove = null;
	        this.regionsToAdd = regionsToAdd;
	        this.initialLoad = true;
	    }
	}

	/**
	 * One instance can serve a removal and then the add chained from it, so its lists must stay
	 * valid across both callbacks.
	 */
	private class GeofenceRequestResultHandler implements GeofenceRequestListener {
		protected List<GeofenceRegion> regionsToRemove;
		protected List<GeofenceRegion> regionsToAdd;
		
		protected boolean initialLoad = false;
		
		public GeofenceRequestResultHandler() {
			regionsToRemove = null; 
			regionsToAdd = null;
		}
		
		public GeofenceRequestResultHandler(List<GeofenceRegion> regionsToRemove, List<GeofenceRegion> regionsToAdd) {
			this.regionsToRemove = regionsToRemove;
			this.regionsToAdd = regionsToAdd;
		}
		
		@Override
		public void onRequestSucceeded(GeofenceRequester.RequestType requestType) {
			String[] regionIdsToRemove = new String[] {};
			
			switch (requestType) {
				case REMOVE_ALL:
					// Ids are captured before clear so an END event is stored for each region that
					// was being monitored.
					synchronized (monitoredRegions) {
						regionIdsToRemove = GeofenceUtils.getRegionIds(monitoredRegions);
					}
					
					Logger.debug("GeofenceBackgroundService - removed all monitored geofences");
					
					monitoredRegions.clear();
					
					saveMonitoredRegions();
					
					if (regionIdsToRemove != null && regionIdsToRemove.length > 0) {
						GeofenceUtils.storeEvents(getApplicationContext(), GeofenceEvent.EventType.END, GeofenceEvent.MonitoredType.REGION, regionIdsToRemove, null);
					}
					
					break;
				case REMOVE_LIST:
					if (regionsToRemove != null) {
						regionIdsToRemove = GeofenceUtils.getRegionIds(regionsToRemove);
					}
					
					Logger.debug("GeofenceBackgroundService - removed " + regionIdsToRemove.length + " geofence(s)");
					
					monitoredRegions.removeAll(regionsToRemove);
					
					saveMonitoredRegions();
					
					if (regionIdsToRemove.length > 0) {
						GeofenceUtils.storeEvents(getApplicationContext(), GeofenceEvent.EventType.END, GeofenceEvent.MonitoredType.REGION, regionIdsToRemove, null);
					}

					// Additions wait for a successful removal and reuse this handler, so the
					// ADD_LIST case and continueAfterRequest run again when the add completes. A
					// failed removal drops the pending additions.
					if (regionsToAdd != null && !regionsToAdd.isEmpty()) {
						GeofenceUtils.addGeofences(getApplicationContext(), GeofenceUtils.toGeofences(regionsToAdd), this);
					}
					
					break;
				case ADD_LIST:
					String[] regionIdsToAdd = new String[] {};
					
					if (regionsToAdd != null) {
						regionIdsToAdd = GeofenceUtils.getRegionIds(regionsToAdd);
					}
					
					Logger.debug("GeofenceBackgroundService - added " + regionIdsToAdd.length + " geofence(s)");
					
					monitoredRegions.addAll(regionsToAdd);
					
					saveMonitoredRegions();
					
					// Re-registering regions at startup is not a new start, so START events are
					// recorded only outside the initial load.
					if (!initialLoad && regionIdsToAdd.length > 0) {
						GeofenceUtils.storeEvents(getApplicationContext(), GeofenceEvent.EventType.START, GeofenceEvent.MonitoredType.REGION, regionIdsToAdd, null);
					}
					
					break;
				default:
					break;
			}
			
			continueAfterRequest();		
		}

		@Override
		public void onRequestFailed(GeofenceRequester.RequestType requestType, Exception e) {
			switch (requestType) {
				case REMOVE_ALL:
					Logger.debug("GeofenceBackgroundService - failed to remove all monitored geofences", e);
					break;
				case REMOVE_LIST:
					Logger.debug("GeofenceBackgroundService - failed to remove geofence(s)", e);
					break;
				case ADD_LIST:
					Logger.debug("GeofenceBackgroundService - failed to add geofence(s)", e);
					break;
				default:
					break;
			}
			
			continueAfterRequest();
		}
		
		/**
		 * finishing takes priority over initialLoad, so during a stop each completed request
		 * dispatches events and stops the service.
		 */
		private void continueAfterRequest() {
			if (finishing) {
				finishAndStop();
			} else {
				if(initialLoad) {
					runQueryTask();	
				}
			}
		}
	}
}
