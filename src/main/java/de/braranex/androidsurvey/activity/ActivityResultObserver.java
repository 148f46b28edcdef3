package de.braranex.androidsurvey.activity;

import android.content.Intent;

/**
 * Implemented by views that start another activity and want its result; the hosting activity
 * passes every result to every registered observer, so the request code has to be checked.
 */
public interface ActivityResultObserver {
    public void onActivityResult(int requestCode, int resultCode, Intent data);
}
