/*
 * Field set component defaulting to "fieldset", or any given type string.
 */
package com.androidadvance.androidsurvey.models.component;

public class FieldSet extends Component{
    public FieldSet(){
        this(TYPE_FIELDSET);
    }
    public FieldSet(String type){
        super(type);
    }
}
