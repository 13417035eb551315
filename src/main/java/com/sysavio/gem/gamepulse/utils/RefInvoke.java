/*
 * Static reflection helpers that call a method or read or write a field by name, letting every
 * reflection exception reach the caller. Methods are resolved with getMethod, so only public ones,
 * including inherited ones, are found. Fields are resolved with getDeclaredField and made
 * accessible, so any access level works, but only for fields declared on that exact class. Most
 * helpers look the class up by name with Class.forName.
 */
package com.sysavio.gem.gamepulse.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RefInvoke {
	public static Object invokeStaticMethod(String class_name,String method_name,Class<?>[] paramTypes,Object[] paramValues)
			throws IllegalAccessException, NoSuchMethodException, ClassNotFoundException, SecurityException, IllegalArgumentException, InvocationTargetException{
		Class obj_class = Class.forName(class_name);
		// getMethod finds only public methods, inherited ones included; paramTypes must match the
		// declared parameter types exactly.
		Method method = obj_class.getMethod(method_name, paramTypes);
		// The null receiver only works for static methods; an instance method here throws
		// NullPointerException.
		return method.invoke(null, paramValues);
	}
	/**
	 * For a static method the obj argument is ignored. An exception thrown by the called method
	 * comes back wrapped in InvocationTargetException.
	 */
	public static Object invokeMethod(String class_name,String method_name,Object obj, Class<?>[] paramTypes,Object[] paramValues)
			throws IllegalAccessException, NoSuchMethodException, ClassNotFoundException, SecurityException, IllegalArgumentException, InvocationTargetException{
		Class obj_class = Class.forName(class_name);
		Method method = obj_class.getMethod(method_name, paramTypes);
		return method.invoke(obj, paramValues);
		
	}
	
	/**
	 * Takes the Class directly and skips the name lookup, though ClassNotFoundException is still
	 * declared.
	 */
	public static Object invokeMethod(Class<?> obj_class	,String method_name,Object obj, Class<?>[] paramTypes,Object[] paramValues)
			throws IllegalAccessException, NoSuchMethodException, SecurityException, ClassNotFoundException, IllegalArgumentException, InvocationTargetException{
		Method method = obj_class.getMethod(method_name, paramTypes);
		return method.invoke(obj, paramValues);
		
	}
	public static Object getFieldObject(String class_name, Object obj,String var_name)
			throws IllegalAccessException, NoSuchFieldException, ClassNotFoundException, SecurityException, IllegalArgumentException{
		Class obj_class = Class.forName(class_name);
		// Superclasses are not searched, so an inherited field name gives NoSuchFieldException.
		Field obj_field = obj_class.getDeclaredField(var_name);
		// Needed so that private and protected fields can be read.
		obj_field.setAccessible(true);
		return obj_field.get(obj);
	}
	public static Object getStaticFieldObject(String class_name, String var_name)
			throws IllegalAccessException, NoSuchFieldException, ClassNotFoundException,  SecurityException, IllegalArgumentException{
		Class obj_class = Class.forName(class_name);
		Field obj_field = obj_class.getDeclaredField(var_name);
		obj_field.setAccessible(true);
		// Passing null as the target only works for a static field.
		return obj_field.get(null);
	}
	/**
	 * The argument order differs from getFieldObject: the field name comes before the target
	 * object.
	 */
	public static void setFieldObject(String class_name, String var_name,Object obj,Object vals)
			throws IllegalAccessException, NoSuchFieldException, ClassNotFoundException, SecurityException, IllegalArgumentException{
		Class<?> obj_class = Class.forName(class_name);
		Field obj_field = obj_class.getDeclaredField(var_name);
		obj_field.setAccessible(true);
		// For a primitive field the value is unboxed, and a value of the wrong type throws
		// IllegalArgumentException.
		obj_field.set(obj, vals);
	}
	public static void setStaticFieldObject(String class_name, String var_name,Object vals)
			throws IllegalAccessException, NoSuchFieldException, ClassNotFoundException, SecurityException, IllegalArgumentException{
		Class<?> obj_class = Class.forName(class_name);
		Field obj_field = obj_class.getDeclaredField(var_name);
		obj_field.setAccessible(true);
		obj_field.set(null, vals);
	}
}
