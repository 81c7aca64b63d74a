/*
 * Fluent reflection helper built around one Class and an optional target object. The factories
 * bind the class by name, by Class object, or by wrapping an existing object. Creator builds an
 * instance through a chosen public constructor and stores it, and Invoker looks up a public method
 * by name and parameter types and calls it on the stored object or statically. Reflective failures
 * are rethrown as RuntimeException. A typical chain is of(...), then c().t(types).n(args) or cn(),
 * then m(name).t(types).i(args), with getInstance() to read the object back.
 */
package com.ralmevel.android;

import java.lang.reflect.Method;

//所有初始化類別，建構子一次綁死
public class Reflector {

    private Class clazz;
    private Object object;

    public Reflector(String className) throws ClassNotFoundException {
        this(Class.forName(className));
    }

    public Reflector(Class clazz) {
        this.clazz = clazz;
    }

    /**
     * Converts the checked ClassNotFoundException into an unchecked one, so the call can sit
     * inside fluent chains.
     */
    public static Reflector of(String className) {
        try {
            return new Reflector(className);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    //靜態存取class
    public static Reflector of(Class clazz) {
        return new Reflector(clazz);
    }

    //包裝既有物件
    public static Reflector from(Object object) {
        // Binding the runtime class means that methods are looked up on the object's concrete
        // type, not on a declared supertype.
        Reflector reflector = new Reflector(object.getClass());
        reflector.object = object;
        return reflector;
    }






    //固定使用這個傳回
    public <T> T getInstance(){
        // This is an unchecked cast, so a wrong T fails only at the caller's assignment, with a
        // ClassCastException. The result is null if no instance was created or wrapped.
        return (T) object;
    }

    private Reflector _newInstance(){
        try {
            object =  clazz.getConstructor().newInstance();
            return this;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Reflector _newInstance(Class[] argsClazz,Object[] objs){
        try {// 新增構造函數參數類型和參數值
            object = clazz.getConstructor(argsClazz).newInstance(objs);
            return this;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Creator c(){
        return new Creator();
    }

    //物件初始化無法使用泛型會跟new一樣
    public class Creator{
        private Class[] clazz;
        public Creator(){
        }
        public Creator t(Class ...clazz) {
            this.clazz = clazz;
            return this;
        }


        /**
         * With no arguments, the no-arg constructor is used and any types given to t() are
         * ignored. Otherwise t() must already hold types that match objs in number and order.
         */
        public Reflector n(Object... objs) {
            if(objs.length == 0){
                return _newInstance();
            }
            return _newInstance(clazz, objs);
        }
    }

    //自動  new
    public Reflector cn(){
        // Stores a no-arg instance in this Reflector and returns this, so a method call can follow
        // directly.
        new Creator().n();
        return this;
    }

    public Invoker m(String methodName){
        return new Invoker(methodName);
    }

    /**
     * Marker for passing null through varargs. i and si replace each NullArg with null, while the
     * parameter type still comes from t(). For example, m("set").t(String.class).i(NullArg.of())
     * calls set(null).
     */
    public static class NullArg{
        public static NullArg of(){
            return new NullArg();
        }
    }

    public class Invoker{
        private String methodName;
        private Class[] clazz;

        public Invoker(String methodName){
            this.methodName = methodName;
        }

        public Invoker t(Class ...clazz) {
            this.clazz = clazz;
            return this;
        }

        public <T> T i(Object ... objs) {
            if(objs.length == 0){
                return (T) _invoke(object,methodName);
            }

            for (int i = 0; i < objs.length; i++) {
                if(objs[i] != null) {
                    if (objs[i].getClass() == NullArg.class) {
                        objs[i] = null;
                    }
                }
            }

            return (T) _invoke(object,methodName,clazz,objs);
        }



        public <T> T si(Object ... objs) {
            if(objs.length == 0){
                // A static call passes the Class object as the receiver, and Method.invoke ignores
                // the receiver for static methods.
                return (T) _invoke(Reflector.this.clazz,methodName);
            }

            for (int i = 0; i < objs.length; i++) {
                if(objs[i] != null) {
                    if (objs[i].getClass() == NullArg.class) {
                        objs[i] = null;
                    }
                }
            }

            return (T) _invoke(Reflector.this.clazz,methodName,clazz,objs);
        }



    }

    private Object _invoke(Object obj, String methodName, Class[] argsClazz,Object[] objs) {
        try {
            Method method = clazz.getMethod(methodName, argsClazz);
            return method.invoke(obj, objs);
        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    // 無參數
    private Object _invoke(Object obj, String methodName) {
        // getMethod finds only public methods, including inherited ones, so private and protected
        // members cannot be reached through either _invoke.
        try {
            // methodName是指定要調用的方法名稱
            Method method = clazz.getMethod(methodName);
            return method.invoke(obj);
        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }


}
