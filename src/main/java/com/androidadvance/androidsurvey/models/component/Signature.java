/*
 * Signature component defaulting to "signature"; both constructors end in Component(String).
 */
package com.androidadvance.androidsurvey.models.component;

public class Signature extends Component {
   public Signature(){
       this(TYPE_SIGNATURE);
   }
   public Signature(String type){
       super(type);
   }
}
