package com.androidadvance.androidsurvey.models;

import com.androidadvance.androidsurvey.models.component.Component;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Top level of a form definition; only the components are read, other keys are ignored. The
 * element type must stay Component, the type the runtime type adapter factory is registered for.
 */
public class FormioSurveyPojo {

    @SerializedName("components")
    private List<Component> components;

    public List<Component> getComponents() {
        return components;
    }
}
