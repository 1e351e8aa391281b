/*
 * Looks up generated resource values by reflection on the R class of this class's own package,
 * given a nested class name such as drawable or id and a field name. Both methods find the nested
 * class by the part of its binary name after the dollar sign, then read the static field. A failed
 * lookup or a caught exception is printed and yields a default value instead of propagating.
 */
package com.evmelin.android.edu;

import android.content.Context;

public class ActivityResource {
    public static int getIdByName(Context context, String className, String name) {
    	String packageName = ActivityResource.class.getPackage().getName();
        
        int id = 0;
        try {
            Class<?> r = Class.forName(packageName + ".R");
            Class<?> drawable = null;
            Class<?>[] classes = r.getClasses();
            for (int k = 0; k < classes.length; k++) {
                // Nested class names look like package.R$drawable, so index 1 is the simple name
                // that is compared with className.
                String temp = classes[k].getName().split("\\$")[1];
                if (temp.equals(className)) {
                    drawable = classes[k];
                    break;
                }
            }
            if (drawable != null) {
                // For className drawable and name icon, this reads the static int R$drawable.icon.
                // An unknown class leaves 0, and an unknown field throws NoSuchFieldException,
                // which also ends with 0 returned.
                id = drawable.getField(name).getInt(drawable);
            }
            
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return id;
    }
    
    public static int[] getIdsByName(Context context, String className, String name) {
        String packageName = ActivityResource.class.getPackage().getName();
        int[] id = null;

        try {
            Class<?> r = Class.forName(packageName + ".R");
            Class<?> drawable = null;
            Class<?>[] classes = r.getClasses();
            for (int k = 0; k < classes.length; k++) {
                String temp = classes[k].getName().split("\\$")[1];
                if (temp.equals(className)) {
                    drawable = classes[k];
                    break;
                }
            }
            // Only a non-null array value is cast and returned. A missing class, a non-array field
            // or an unknown field leaves the result null.
            if(drawable != null && drawable.getField(name) != null && drawable.getField(name).get(drawable) != null && drawable.getField(name).get(drawable).getClass().isArray()){
            	id = (int[])drawable.getField(name).get(drawable);
            }
            
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return id;
    }
    
}
