/*
 * A singleton that watches motion sensors and activity recognition and tells registered
 * MotionListener objects when the user steps or moves. startListening is guarded by isListening;
 * it first starts a Play Services activity-recognition client and broadcast receiver, then
 * registers this object for four sensors. onSensorChanged keeps rolling 25-sample windows of
 * linear acceleration, gravity and rotation vectors, labels each gravity sample with a holding
 * mode, and relays step-detector events as onSignificantMotion. Once the client connects,
 * onConnected asks for activity broadcasts on the action the receiver listens for, and moving
 * activities reach listeners as onMoving.
 */
package com.elderex.obfuscated;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.HashSet;

public final class MotionDetector implements
        SensorEventListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener{
    /**
     * SENSOR_DELAY_UI, used for all four sensor registrations.
     */
    private final int sensorDelayMode = SensorManager.SENSOR_DELAY_UI;
    /**
     * Caps the linear-acceleration and rotation windows; gravity has its own cap of the same size.
     */
    private final int maxHistorySize = 25;
    private final int maxGravityHistory = 25;
    private final int rotationHistoryDepth = 2;
    private final float smoothingAlpha = 0.02f;

    private final int sampleCountLimit= 16;

    private final float tiltThreshold = 0.2f;

    // The main filter parameters: process noise and measurement noise
    private float processNoise = 2e-2f;
    /**
     * With these values filterGain is 0.02 / (0.02 + 1/1.2), about 0.0234.
     */
    private float measurementNoise = 1.2f;

    // Filter gain calculated from the process and measurement noise
    private final float filterGain = processNoise / (processNoise + 1 / measurementNoise);

    private ArrayList rawSamples;
    private ArrayList pendingSamples;
    private ArrayList stepSamples;
    /**
     * Rolling windows with the oldest sample at index 0, trimmed in onSensorChanged.
     */
    private ArrayList<LinearAccelVector> linearAccelSamples;
    private ArrayList<GravityVector> gravitySamples;
    private ArrayList<GyroVector> rotationSamples;


    SensorManager sensorManager;
    /**
     * getDefaultSensor returns null for a sensor type the device lacks.
     */
    private Sensor linearAccelSensor;
    /* Sensors for recognizing phone modes */
    private Sensor gravitySensor;
    private Sensor rotationSensor;
    private Sensor stepSensor;
    public Context context;
    private boolean activityReady=false;
    /**
     * A set, so a listener added twice is still called once per event; it is iterated for step
     * events and for activity broadcasts.
     */
    public HashSet<MotionListener> listeners = new HashSet<>();
    private static MotionDetector instance;
    /**
     * Set only after all registrations and checked first in startListening, so repeated calls do
     * not register the sensors again.
     */
    public boolean isListening = false;

    /**
     * Static, so the latest gravity mode label is shared across the class; it holds a placeholder
     * until the first gravity event.
     */
    private static String currentMode = "no mode";

    /**
     * Get an instance of the MotionDetector
     *
     * @param context Context of the activity to register the sensor manager
     * @return Instance of the motiondetector
     */
    public static MotionDetector getInstance(Context context) {
        // Only the first call's application context is kept, so no activity is held; later calls
        // ignore their argument.
        if (instance == null) {
            instance = new MotionDetector(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Private and reached through getInstance; the lists start empty so onSensorChanged can append
     * right away.
     */
    private MotionDetector(Context context) {
        rawSamples = new ArrayList<>();
        pendingSamples = new ArrayList<>();
        stepSamples = new ArrayList<>();
        linearAccelSamples = new ArrayList<>();
        gravitySamples = new ArrayList<>();
        rotationSamples = new ArrayList<>();
        this.context = context;
        this.sensorManager = (SensorManager) this.context
                .getApplicationContext()
                .getSystemService(Context.SENSOR_SERVICE);

        this.linearAccelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        this.gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        this.rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        this.stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
    }

    public final void startListening() {
        if (isListening) {
            return;
        }

        // Runs before sensor registration; its result is not checked, so sensors are registered
        // even when Play Services are missing.
        this.setupActivityRecognition();

        sensorManager.registerListener(
                this,
                this.linearAccelSensor,
                sensorDelayMode);

        sensorManager.registerListener(
                this,
                this.gravitySensor,
                sensorDelayMode);

        sensorManager.registerListener(
                this,
                this.rotationSensor,
                sensorDelayMode);

        sensorManager.registerListener(
                this,
                this.stepSensor,
                sensorDelayMode);

        isListening = true;
    }

    @SuppressLint("LongLogTag")
    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
            // values is cloned because the framework may reuse the event object and its array for
            // later events.
            this.linearAccelSamples.add(new LinearAccelVector(event.values.clone()));

            // Adding and then removing the oldest item keeps at most 25 samples: the 26th add
            // drops index 0.
            if (this.linearAccelSamples.size() > this.maxHistorySize) {
                this.linearAccelSamples.remove(0);
            }
        } else if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
            GravityVector gravityVector = new GravityVector(event.values.clone());
            this.gravitySamples.add(gravityVector);


            if (this.gravitySamples.size() > this.maxGravityHistory) {
                this.gravitySamples.remove(0);
            }

            String mode;
            // The checks run in order and the first match wins. (0.1, 0.2, 9.8) has nearly all
            // gravity on z and is MODE_ON_TABLE. (2.0, 9.0, 3.0) is MODE_SWING because |x| > 1.4
            // is tested before y. (0.5, 9.0, 3.0) is MODE_POCKET, and (0.5, 4.0, 8.9) is
            // MODE_HOLDING.
            if(Math.abs(gravityVector.z) > 9.7 && Math.abs(gravityVector.x) < 0.3 && Math.abs(gravityVector.y) < 0.3 ){
                mode = "MODE_ON_TABLE";
            } else {
                if(Math.abs(gravityVector.x) > 1.4){
                    mode = "MODE_SWING";
                } else {
                    if(gravityVector.y > 8.0){
                        mode = "MODE_POCKET";
                    } else {
                        mode = "MODE_HOLDING";
                    }
                }
            }

            if (!mode.equals(currentMode)){
                currentMode = mode;
            }

        } else if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            // Rotation-vector events are stored as GyroVector, which keeps only the first three
            // components.
            this.rotationSamples.add(new GyroVector(event.values.clone()));
            if (this.rotationSamples.size() > this.maxHistorySize) {
                this.rotationSamples.remove(0);
            }
        } else if (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
            try {
                // An exception from any listener ends this pass, so the listeners after it miss
                // this step event.
                for (MotionListener listener : this.listeners) {
                    listener.onSignificantMotion();
                }
            } catch (Exception e) { // to avoid java.util.ConcurrentModificationException
                e.printStackTrace();
            }
        }
    }

    private float pendingOffset = 0.0f;
    /**
     * Built in setupActivityRecognition and used by onConnected to request updates; it stays null
     * when Play Services are unavailable.
     */
    public GoogleApiClient apiClient;

    //unused but overrides a method -> cannot delete
    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * True from onConnected until a suspension or a failed connection.
     */
    public boolean isConnected = false;

    public BroadcastReceiver activityReceiver;
    /**
     * Set once the receiver is registered on the application context.
     */
    public boolean receiverRegistered = false;
    private IntentFilter activityFilter;

    // returns TRUE if Google Play Services are available and activity recognition was set up
    private boolean setupActivityRecognition() {
        // Any result other than SUCCESS counts as unavailable and skips all the setup below.
        boolean play = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.context) == ConnectionResult.SUCCESS;

        if (play) {
            this.apiClient = new GoogleApiClient.Builder(this.context)
                    .addApi(ActivityRecognition.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();

            // connect returns at once; onConnected or onConnectionFailed reports the outcome
            // later.
            apiClient.connect();


            this.activityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (ActivityRecognitionResult.hasResult(intent)) {
                        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
                        DetectedActivity detectedActivity = result.getMostProbableActivity();
                        // Only the most probable activity counts, so STILL, TILTING and UNKNOWN
                        // send nothing.
                        if (
                                detectedActivity.getType() == DetectedActivity.IN_VEHICLE
                                        ||
                                        detectedActivity.getType() == DetectedActivity.ON_BICYCLE
                                        ||
                                        detectedActivity.getType() == DetectedActivity.RUNNING
                                        ||
                                        detectedActivity.getType() == DetectedActivity.WALKING
                                        ||
                                        detectedActivity.getType() == DetectedActivity.ON_FOOT
                                ) {
                            // Unlike the step path, an exception thrown by a listener here is not
                            // caught.
                            for (MotionListener listener : MotionDetector.this.listeners) {
                                listener.onMoving();
                            }
                        }
                    }
                }
            };

            this.activityFilter = new IntentFilter();
            // This action must equal the one in onConnected's Intent, or the broadcasts never
            // reach this receiver.
            this.activityFilter.addAction("ImActive");

            // Registered on the application context, so it does not depend on an activity's
            // lifetime.
            context.getApplicationContext().registerReceiver(this.activityReceiver, this.activityFilter);
            receiverRegistered = true;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        this.isConnected = false;
    }

    @Override
    public final void onConnected(Bundle bundle) {
        this.isConnected = true;

        Intent intent = new Intent("ImActive");
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its
        // extras.
        PendingIntent detectionIntent = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // A detection interval of 0 ms asks for updates as often as the service gives them; they
        // arrive as broadcasts with action ImActive.
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(this.apiClient, 0, detectionIntent);
    }

    @Override
    public final void onConnectionSuspended(int i) {
        this.isConnected = false;
    }

    /**
     * onSignificantMotion comes from step-detector events, and onMoving from recognized moving
     * activities.
     */
    public interface MotionListener {
        void onSignificantMotion();

        void onMoving();
    }
}
