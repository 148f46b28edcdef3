package com.androidadvance.androidsurvey.models.component;

import com.androidadvance.androidsurvey.models.Value;
import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * A component whose type is always "radio", with its options in values.
 */
public class Radio extends Component {

    @Expose
    private List<Value> values;

    public Radio() {
        super(TYPE_RADIO);
    }

    public List<Value> getValues() {
        return values;
    }
}
