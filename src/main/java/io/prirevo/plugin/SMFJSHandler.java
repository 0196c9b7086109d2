/*
 * Registers Java classes with a native JavaScript engine and runs scripts in it. Registration
 * calls made before initialize() are queued in order; initialize() sets the flag once and replays
 * the queue, and later calls register at once. Each registration creates the class natively, then
 * adds its public constructors, methods and fields with JNI type descriptors, and ends with
 * initJSClass. Evaluation wraps the native result reference in a new SMFJSObject.
 */
package io.prirevo.plugin;

import android.util.Log;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Vector;

public final class SMFJSHandler
{
	/**
	 * Queue of class and global-name pairs recorded before initialization, kept in call order for
	 * initialize() to replay.
	 */
	static Vector<ClassRefGlobalName> uninitialized = new Vector<ClassRefGlobalName>();
	/**
	 * Decides whether createJSInterface registers now or queues; only initialize() sets it, and
	 * nothing here resets it.
	 */
	static boolean isInitialized = false;
	
	static SMFJSObject evaluate(final String script) throws Exception
	{
		return evaluate(script, null);
	}
    
    static SMFJSObject evaluate(final String script, final SMFJSObject thisObject) throws Exception
	{
		// A null thisObject leaves the context at 0; otherwise the object's native reference is
		// passed as the scope.
		long context = 0;
		if (thisObject != null)
			context = thisObject.jsValueRef;
		// The long argument selects the native overload, not this method.
		long jsValueRef = evaluate(script, context);
		final SMFJSObject ret = new SMFJSObject();
		ret.jsValueRef = jsValueRef;
		return ret;
	}
	
    /** Converts a class to its JNI type descriptor */
    static String paramToJniParamName(final Class param){
        // A null class yields an empty descriptor, e.g. the superclass of java.lang.Object or of
        // an interface, so superType becomes "".
        String retType = "";
        if (param == null)
            retType = "";
        else{
            Class paramEffective = param;
            // Get type prefix for arrays
            while (paramEffective.isArray()){
                // Each array level is prefixed: String[] gives "[Ljava/lang/String;", int[][] gives
                // "[[I" and int gives "I".
                retType = retType + "[";
                paramEffective = paramEffective.getComponentType();
            }
            // Get base types
            String paramName = paramEffective.getName();
            if (paramName.equals("boolean"))
                retType = retType + "Z";
            else if (paramName.equals("byte"))
                retType = retType + "B";
            else if (paramName.equals("char"))
                retType = retType + "C";
            else if (paramName.equals("short"))
                retType = retType + "S";
            else if (paramName.equals("int"))
                retType = retType + "I";
            else if (paramName.equals("long"))
                retType = retType + "J";
            else if (paramName.equals("float"))
                retType = retType + "F";
            else if (paramName.equals("double"))
                retType = retType + "D";
            else if (paramName.equals("void"))
                retType = retType + "V";
            else
                retType = retType + "L" + paramName.replace('.', '/') + ";"; // Add on class names
        }
        return retType;
    }
    static void doCreateJSInterface(final Class javaClass, final String globalRef) throws Exception
	{
		// Slash form of the name, e.g. io.prirevo.plugin.SMFView gives io/prirevo/plugin/SMFView;
		// it is the key that ties every later addMethod, addField and initJSClass call to the
		// class created here.
		String fullname = javaClass.getName().replace('.', '/');
        Class clzSuper = javaClass.getSuperclass();
        String superType = paramToJniParamName(clzSuper);
		createJSClass(fullname, javaClass.getSimpleName(), globalRef, View.class.isAssignableFrom(javaClass),
                paramToJniParamName(javaClass), superType);
        
        // Set up methods
        Constructor[] constructors = javaClass.getConstructors();
        for (int i = 0; i < constructors.length; ++i){
            Constructor constructor = constructors[i];
            java.lang.Class[] paramClasses = constructor.getParameterTypes();
            // Constructors are registered under the JNI name "<init>" with return descriptor "V";
            // the returned pointer identifies this entry for addMethodParameter.
            long methodPtr = addMethod(fullname, "<init>", "V", Modifier.isStatic(constructor.getModifiers()));
            for (int j = 0; j < paramClasses.length; ++j){
                // Parameters are named by their zero-based position, so a two-argument constructor
                // gets "0" and "1".
                addMethodParameter(methodPtr, "" + j, paramToJniParamName(paramClasses[j]));
            }
        }
        // getMethods also returns inherited public methods, and each overload becomes its own
        // addMethod entry under the same name.
        Method[] methods = javaClass.getMethods();
        for (int i = 0; i < methods.length; i++){
            Method method = methods[i];
            if (Modifier.isPublic(method.getModifiers())){
                String retType = "";
                java.lang.Class[] paramClasses = method.getParameterTypes();
                java.lang.Class returnTypeClass = method.getReturnType();
                retType = retType + paramToJniParamName(returnTypeClass);
                long methodPtr = addMethod(fullname, method.getName(), retType, Modifier.isStatic(method.getModifiers()));
                for (int j = 0; j < paramClasses.length; ++j)
                    addMethodParameter(methodPtr, "" + j, paramToJniParamName(paramClasses[j]));
            }
        }
        // Set up fields
        Field[] fields = javaClass.getFields();
        // getFields includes inherited public fields as well as declared ones.
        for (int i = 0; i < fields.length; i++){
            Field field = fields[i];
            if (Modifier.isPublic(field.getModifiers())) {
                String type = "";
                java.lang.Class fieldType = field.getType();
                type = type + paramToJniParamName(fieldType);
                addField(fullname, field.getName(), type, Modifier.isStatic(field.getModifiers()));
            }
        }
        // Finish off
        initJSClass(fullname, View.class.isAssignableFrom(javaClass));
	}
    
    static void createJSInterface(final Class javaClass, final String globalRef) throws Exception
    {
        // Before initialize() the class is only queued, so no native call happens yet.
        if (isInitialized){
            doCreateJSInterface(javaClass, globalRef);
        }
        else {
            ClassRefGlobalName store = new ClassRefGlobalName(javaClass, globalRef);
            uninitialized.add(store);
        }
    }

    /**
     * When system is ready, this is called to finalize all class creation.
     */
    public static void initialize(){
        // Later calls do nothing, so the queue is replayed at most once.
        if (isInitialized == false){
            isInitialized = true;
            for (int i = 0; i < uninitialized.size(); ++i){
                ClassRefGlobalName store = uninitialized.elementAt(i);
                // A failing class is skipped and its exception logged, so the remaining classes
                // still register.
                try{
                    doCreateJSInterface(store.getTheClass(), store.getGlobalName());
                }
                catch (Exception ex){
                    Log.e("SMFJSHandler", "Failed to create JS interface for " + store.getGlobalName(), ex);
                }
            }
        }
    }
	
	/**
	 * Like every native method, these need their native library loaded before the first call, or
	 * an UnsatisfiedLinkError is thrown.
	 */
	private static native long evaluate(final String script, final long contextRef);
	private static native void createJSClass(final String javaClassName, final String shortName, final String globalRef, final boolean subClassOfUIView, final String paramType, final String superType);
    private static native long addMethod(final String javaClassName, final String methodName, final String returnTypeName, final boolean isStatic);
    private static native void addMethodParameter(final long methodRef, final String methodName, final String paramType);
    private static native long addField(final String javaClassName, final String fieldName, final String type, final boolean isStatic);
	private static native void initJSClass(final String javaClassName, final boolean subClassOfUIView);
}
