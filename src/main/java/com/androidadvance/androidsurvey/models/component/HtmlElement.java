/*
 * HTML element component defaulting to "htmlelement"; a subclass may pass another type.
 */
package com.androidadvance.androidsurvey.models.component;

public class HtmlElement extends Component {

    public HtmlElement() {
        this(TYPE_HTMLELEMENT);
    }

    public HtmlElement(String type) {
        super(type);
    }
}
