/*
 * Same questionnaire screen as SingleFragmentSurveyActivity; onCreate only delegates.
 */
package de.braranex.avril.ui.activity;

import android.os.Bundle;

public class SurveyActivity extends SingleFragmentSurveyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
