/*
 * Returns the value of the first @PrimaryProperty field with a non-null value, or throws
 * NoSuchFieldException when there is none.
 */
package com.galdetro.mobileit.unifile.helpers;

import java.lang.reflect.Field;

public class PrimaryPropertyParser {

    public Object parse(Object modelObject)throws Exception{

        Class<?> modelClass = modelObject.getClass();
        // getDeclaredFields omits inherited fields and has no set order, and field.get is called
        // without setAccessible, so the key field has to be public.
        Field[] modelFields = modelClass.getDeclaredFields();

        for (Field field:modelFields){
            if (field.isAnnotationPresent(PrimaryProperty.class)) {
                if (field.get(modelObject)!=null){
                    return field.get(modelObject);
                }
            }
        }
        throw new NoSuchFieldException("Primary Property not defined");
    }
}
