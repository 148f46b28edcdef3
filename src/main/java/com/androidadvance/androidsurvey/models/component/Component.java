/*
 * Models one form component as a Gson-mapped, serializable bean. The constants supply the type
 * strings, the fields mirror JSON keys, and nested children sit in components as further Component
 * instances. Subclasses in this package only choose the type string through a constructor, and all
 * data lives in the fields here. The nested Builder collects values, and build copies them through
 * the setters into a new plain Component, whose getters and isRequired then read them back.
 */
package com.androidadvance.androidsurvey.models.component;

import com.androidadvance.androidsurvey.models.Validate;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Component implements Serializable {

    /**
     * Type strings stored in type; each subclass's no-argument constructor passes one of these, so
     * for example Day passes "day". Note that "phoneNumber" is camel case unlike the rest, so
     * string comparisons must match that exact case.
     */
    public static final String TYPE_ADDRESS = "address";
    public static final String TYPE_BUTTON = "button";
    public static final String TYPE_CHECKBOX = "checkbox";
    public static final String TYPE_COLUMNS = "columns";
    public static final String TYPE_CONTAINER = "container";
    public static final String TYPE_CONTENT = "content";
    public static final String TYPE_CURRENCY = "currency";
    public static final String TYPE_DATAGRID = "datagrid";
    public static final String TYPE_DATAMAP = "datamap";
    public static final String TYPE_DATETIME = "datetime";
    public static final String TYPE_DAY = "day";
    public static final String TYPE_EDITGRID = "editgrid";
    public static final String TYPE_EMAIL = "email";
    public static final String TYPE_FIELDSET = "fieldset";
    public static final String TYPE_FILE = "file";
    public static final String TYPE_HIDDEN = "hidden";
    public static final String TYPE_HTMLELEMENT = "htmlelement";
    public static final String TYPE_NUMBER = "number";
    public static final String TYPE_PANEL = "panel";
    public static final String TYPE_PASSWORD = "password";
    public static final String TYPE_PHONENUMBER = "phoneNumber";
    public static final String TYPE_PHOTO = "photo";
    public static final String TYPE_RADIO = "radio";
    public static final String TYPE_RECAPTCHA = "recaptcha";
    public static final String TYPE_RESOURCE = "resource";
    public static final String TYPE_SELECT = "select";
    public static final String TYPE_SELECTBOXES = "selectboxes";
    public static final String TYPE_SIGNATURE = "signature";
    public static final String TYPE_SURVEY = "survey";
    public static final String TYPE_TABLE = "table";
    public static final String TYPE_TABS = "tabs";
    public static final String TYPE_TAGS = "tags";
    public static final String TYPE_TEXTAREA = "textarea";
    public static final String TYPE_TEXTFIELD = "textfield";
    public static final String TYPE_TIME = "time";
    public static final String TYPE_TREE = "tree";
    public static final String TYPE_URL = "url";
    public static final String TYPE_WELL = "well";

    /**
     * Child components nested inside this one; the field stays null unless setComponents is called
     * or Gson fills it, and the Builder never sets it.
     */
    @Expose
    @SerializedName("components")
    private List<Component> components;
    /**
     * Type string, normally one of the TYPE_ constants; it is set by the typed constructor and can
     * be replaced through setType.
     */
    @Expose
    private String type;
    @Expose
    private String key;
    @Expose
    private String label;
    @Expose
    private String placeholder;
    /**
     * Boolean wrappers rather than primitives, so an absent JSON key leaves the field null instead
     * of false; callers must check for null before unboxing any of these flags.
     */
    @Expose
    private Boolean input;
    @Expose
    private Boolean tableView;
    @Expose
    private Boolean multiple;
    /**
     * Mapped to the JSON key "protected", which cannot be used as a Java field name because it is
     * a reserved word.
     */
    @Expose
    @SerializedName("protected")
    private Boolean protectedComponent;
    @Expose
    private String prefix;
    @Expose
    private String suffix;
    /**
     * Held as Object so the JSON value can have any shape; Gson fills it with the generic types it
     * picks for untyped JSON.
     */
    @Expose
    private Object defaultValue;
    @Expose
    private Boolean clearOnHide;
    @Expose
    private Boolean unique;
    @Expose
    private Boolean persistent;
    @Expose
    private Boolean hidden;
    /**
     * Validation settings; isRequired reads only the required flag from here, and a null validate
     * counts as not required.
     */
    @Expose
    @SerializedName("validate")
    private Validate validate;
    /**
     * Kept untyped like defaultValue; no code in this class reads the contents of conditional,
     * errors or logic.
     */
    @Expose
    private Object conditional;
    @Expose
    private Object errors;
    @Expose
    private Object logic;
    @Expose
    private String description;
    @Expose
    private String tag;
    @Expose
    private String html;

    /**
     * Sets only the type; every other field starts as null, including components.
     */
    public Component(String type) {
        this.type = type;
    }
    /**
     * Leaves type null as well; Gson can use this no-argument constructor when it creates
     * instances from JSON.
     */
    public Component() {
    }

    /**
     * Returns the stored list itself, so changes made through the returned list show up on this
     * component.
     */
    public List<Component> getComponents() {
        return components;
    }

    public void setComponents(List<Component> components) {
        this.components = components;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public Boolean getInput() {
        return input;
    }

    public void setInput(Boolean input) {
        this.input = input;
    }

    public Boolean getTableView() {
        return tableView;
    }

    public void setTableView(Boolean tableView) {
        this.tableView = tableView;
    }

    public Boolean getMultiple() {
        return multiple;
    }

    public void setMultiple(Boolean multiple) {
        this.multiple = multiple;
    }

    public Boolean getProtectedComponent() {
        return protectedComponent;
    }

    public void setProtectedComponent(Boolean protectedComponent) {
        this.protectedComponent = protectedComponent;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Boolean getClearOnHide() {
        return clearOnHide;
    }

    public void setClearOnHide(Boolean clearOnHide) {
        this.clearOnHide = clearOnHide;
    }

    public Boolean getUnique() {
        return unique;
    }

    public void setUnique(Boolean unique) {
        this.unique = unique;
    }

    public Boolean getPersistent() {
        return persistent;
    }

    public void setPersistent(Boolean persistent) {
        this.persistent = persistent;
    }

    public Boolean getHidden() {
        return hidden;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    public Validate getValidate() {
        return validate;
    }

    public void setValidate(Validate validate) {
        this.validate = validate;
    }

    /**
     * Collapses two nullable levels into a plain boolean: a null validate gives false, a validate
     * whose required is null gives false, and otherwise the unboxed required value is returned.
     * For example, a component parsed from JSON with no validate key is not required.
     */
    public boolean isRequired() {
        if(validate != null && validate.getRequired() != null) {
            return validate.getRequired();
        }
        return false;
    }

    public Object getConditional() {
        return conditional;
    }

    public void setConditional(Object conditional) {
        this.conditional = conditional;
    }

    public Object getErrors() {
        return errors;
    }

    public void setErrors(Object errors) {
        this.errors = errors;
    }

    public Object getLogic() {
        return logic;
    }

    public void setLogic(Object logic) {
        this.logic = logic;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    /**
     * Fluent builder holding the same fields as Component except components. Each with method
     * overwrites one value and returns this so calls can chain, and build can be called more than
     * once, each call producing a new Component from the current values.
     */
    public static class Builder {
        private String type;
        private String key;
        private String label;
        private String placeholder;
        private Boolean input;
        private Boolean tableView;
        private Boolean multiple;
        private Boolean protectedComponent;
        private String prefix;
        private String suffix;
        private Object defaultValue;
        private Boolean clearOnHide;
        private Boolean unique;
        private Boolean persistent;
        private Boolean hidden;
        private Validate validate;
        private Object conditional;
        private Object errors;
        private Object logic;
        private String description;
        private String tag;
        private String html;

        /**
         * The type given here can still be replaced by withType before build is called.
         */
        public Builder(String type) {
            this.type = type;
        }

        public Builder withType(String type) {
            this.type = type;
            return this;
        }

        public Builder withKey(String key) {
            this.key = key;
            return this;
        }

        public Builder withLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder withDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder withPlaceholder(String placeholder) {
            this.placeholder = placeholder;
            return this;
        }

        public Builder withInput(Boolean input) {
            this.input = input;
            return this;
        }

        /**
         * The parameter name differs in case from the field, so the assignment needs no this
         * prefix.
         */
        public Builder withTableView(Boolean tableview) {
            tableView = tableview;
            return this;
        }

        public Builder withMultiple(Boolean multiple) {
            this.multiple = multiple;
            return this;
        }

        /**
         * Sets protectedComponent, which Gson writes and reads under the "protected" key.
         */
        public Builder withProtected(Boolean protectedComponent) {
            this.protectedComponent = protectedComponent;
            return this;
        }

        public Builder withPrefix(String prefix) {
            this.prefix = prefix;
            return this;
        }

        public Builder withSuffix(String suffix) {
            this.suffix = suffix;
            return this;
        }

        /**
         * Accepts any object, matching the untyped defaultValue field in Component.
         */
        public Builder withDefaultValue(Object defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public Builder withClearOnHide(Boolean clearOnHide) {
            this.clearOnHide = clearOnHide;
            return this;
        }

        public Builder withUnique(Boolean unique) {
            this.unique = unique;
            return this;
        }

        public Builder withPersistent(Boolean persistent) {
            this.persistent = persistent;
            return this;
        }

        public Builder withHidden(Boolean hidden) {
            this.hidden = hidden;
            return this;
        }

        public Builder withValidate(Validate validate) {
            this.validate = validate;
            return this;
        }

        public Builder withConditional(Object conditional) {
            this.conditional = conditional;
            return this;
        }

        public Builder withErrors(Object errors) {
            this.errors = errors;
            return this;
        }

        public Builder withLogic(Object logic) {
            this.logic = logic;
            return this;
        }

        public Builder withTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder withHtml(String html) {
            this.html = html;
            return this;
        }

        /**
         * Creates a plain Component, not a subclass, even when type is "button" or another TYPE_
         * value, so instanceof checks on the result see only Component. Builder fields that were
         * never set are copied through as null, and components is left null.
         */
        public Component build() {
            Component component = new Component(type);
            component.setKey(key);
            component.setLabel(label);
            component.setDescription(description);
            component.setPlaceholder(placeholder);
            component.setInput(input);
            component.setTableView(tableView);
            component.setMultiple(multiple);
            component.setProtectedComponent(protectedComponent);
            component.setPrefix(prefix);
            component.setSuffix(suffix);
            component.setDefaultValue(defaultValue);
            component.setClearOnHide(clearOnHide);
            component.setUnique(unique);
            component.setPersistent(persistent);
            component.setHidden(hidden);
            component.setValidate(validate);
            component.setConditional(conditional);
            component.setErrors(errors);
            component.setLogic(logic);
            component.setTag(tag);
            component.setHtml(html);
            return component;
        }
    }
}
