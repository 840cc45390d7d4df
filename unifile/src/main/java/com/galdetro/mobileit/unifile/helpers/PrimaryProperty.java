/*
 * Runtime-retained, field-only marker naming the key field that PrimaryPropertyParser reads by
 * reflection.
 */
package com.galdetro.mobileit.unifile.helpers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface PrimaryProperty {

}
