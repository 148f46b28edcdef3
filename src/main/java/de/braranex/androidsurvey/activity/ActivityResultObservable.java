package de.braranex.androidsurvey.activity;

/**
 * Implemented by an activity that hands its activity results on to registered observers.
 */
public interface ActivityResultObservable {
    void addObserver(ActivityResultObserver activityResultObserver);

    void removeObserver(ActivityResultObserver activityResultObserver);
}
