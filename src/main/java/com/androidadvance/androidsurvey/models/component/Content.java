/*
 * Content component whose only constructor fixes the type to "content".
 */
package com.androidadvance.androidsurvey.models.component;

public class Content extends Component{
    public Content(){
        super(TYPE_CONTENT);
    }
}
