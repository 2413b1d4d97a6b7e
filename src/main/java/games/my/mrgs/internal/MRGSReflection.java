/*
 * Wraps Java reflection to look up classes by name, call static and instance methods, read public
 * static fields and construct objects. Failures are logged through MRGSLog and give null, or an
 * empty Instance, instead of throwing. Every class lookup goes through ReflectionCache, which
 * keeps each Class that Class.forName found. THROW_EXCEPTIONS switches the failure path to
 * rethrowing as RuntimeException. A mismatch between the counts of types and arguments is checked
 * before any reflection and throws whatever the flag says.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Map;

@SuppressWarnings("unused")
public abstract class MRGSReflection
{
    /**
     * Package-private and non-final, so code in this package can switch it on; while it is false,
     * failures are only logged.
     */
    static boolean THROW_EXCEPTIONS = false;

    /**
     * ClassNotFoundException is the ordinary "absent" answer and is not logged; other Throwables,
     * such as errors while loading or initialising the class, are logged and also give false.
     */
    public static boolean isClassExists(String className)
    {
        boolean result = false;
        try
        {
            ReflectionCache.getClass(className);
            result = true;
        }
        catch (ClassNotFoundException e)
        {
        }
        catch (Throwable e)
        {
            MRGSLog.error("MRGSReflection isClassExists error: " + e.getMessage());
        }
        return result;
    }

    public static Object invokeDynamicMethod(Object obj, String methodName)
    {
        return invokeDynamicMethod(obj, methodName, new Class[0]);
    }

    /**
     * getMethod finds only public methods, inherited ones included, and params must be the exact
     * declared parameter types. A null obj raises a NullPointerException inside the try, which is
     * logged without a class name and gives null.
     */
    public static Object invokeDynamicMethod(Object obj, String methodName, Class[] params, Object... args)
    {
        // For example, params {String.class} with args ("a", "b") throws "Number of passed types
        // (1) does not match number of passed arguments (2)". A null args array skips this check.
        if ((args != null) && (args.length != params.length))
            throw new RuntimeException(String.format("Number of passed types (%d) does not match number of passed arguments (%d)", new Object[]{Integer.valueOf(params.length), Integer.valueOf(args.length)}));
        Object res = null;
        try
        {
            Class cl = obj.getClass();
            Method method = cl.getMethod(methodName, params);
            // The result is null both for a void method and on failure, so callers cannot tell the
            // two apart by the return value.
            res = method.invoke(obj, args);
        }
        catch (Exception ex)
        {
            if (obj != null)
            {
                MRGSLog.error(String.format("[REFLECTION] Fail to invoke dynamic method %s.%s via reflection", new Object[]{obj.getClass().getName(), methodName}), ex);
            }
            else
            {
                MRGSLog.error("[REFLECTION] Fail to invoke dynamic method via reflection", ex);
            }
            if (THROW_EXCEPTIONS)
                throw new RuntimeException(ex);
        }
        return res;
    }

    /**
     * Works like invokeStaticMethodWithResult but drops the return value.
     */
    public static void invokeStaticMethod(String className, String methodName, Class[] params, Object... args)
    {
        if ((args != null) && (args.length != params.length))
            throw new RuntimeException(String.format("Number of passed types (%d) does not match number of passed arguments (%d)", new Object[]{Integer.valueOf(params.length), Integer.valueOf(args.length)}));
        try
        {
            Class cl = ReflectionCache.getClass(className);
            Method method = cl.getMethod(methodName, params);
            // A null receiver is what Method.invoke needs for a static method; if the method is
            // not static, invoke throws NullPointerException, which is logged here.
            method.invoke((Object) null, args);
        }
        catch (Exception e)
        {
            MRGSLog.error(String.format("[REFLECTION] Fail to invoke static method %s.%s via reflection", new Object[]{className, methodName}), e);
            if (THROW_EXCEPTIONS)
                throw new RuntimeException(e);
        }
    }

    public static Object invokeStaticMethodWithResult(String className, String methodName)
    {
        return invokeStaticMethodWithResult(className, methodName, new Class[0]);
    }

    public static Object invokeStaticMethodWithResult(String className, String methodName, Class[] params, Object... args)
    {
        if ((args != null) && (args.length != params.length))
            throw new RuntimeException(String.format("Number of passed types (%d) does not match number of passed arguments (%d)", new Object[]{Integer.valueOf(params.length), Integer.valueOf(args.length)}));
        try
        {
            Class cl = ReflectionCache.getClass(className);
            Method method = cl.getMethod(methodName, params);
            return method.invoke((Object) null, args);
        }
        catch (Exception e)
        {
            MRGSLog.error(String.format("[REFLECTION] Fail to invoke static method %s.%s via reflection", new Object[]{className, methodName}), e);
            if (THROW_EXCEPTIONS)
                throw new RuntimeException(e);
        }
        return null;
    }

    /**
     * Only public fields are found; if the field is not static, get(null) throws
     * NullPointerException, which is logged and gives null.
     */
    public static Object getStaticField(String className, String fieldName)
    {
        try
        {
            Class cl = ReflectionCache.getClass(className);
            Field field = cl.getField(fieldName);
            return field.get(null);
        }
        catch (Exception e)
        {
            MRGSLog.error(String.format("[REFLECTION] Fail to get static field %s.%s via reflection", new Object[]{className, fieldName}), e);
            if (THROW_EXCEPTIONS)
            {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    /**
     * Class.newInstance needs an accessible no-argument constructor; on any failure the returned
     * Instance is empty rather than null, so callers must check getOriginalInstance.
     */
    public static Instance createInstance(String className)
    {
        Instance instance = new Instance();
        try
        {
            Class cl = ReflectionCache.getClass(className);
            instance.create(cl);
        }
        catch (Exception e)
        {
            MRGSLog.error(String.format("[REFLECTION] Fail to create instance of class %s via reflection", new Object[]{className}), e);
            if (THROW_EXCEPTIONS)
                throw new RuntimeException(e);
        }
        return instance;
    }

    /**
     * Unlike createInstance, this reaches no-argument constructors that are not public;
     * MRGSModulesManager builds its modules with it.
     */
    public static Instance createDeclaredInstance(String className)
    {
        Instance instance = new Instance();
        try
        {
            Class cl = ReflectionCache.getClass(className);
            instance.createDeclared(cl);
        }
        catch (Exception e)
        {
            MRGSLog.error(String.format("[REFLECTION] Fail to create instance of class %s via reflection", new Object[]{className}), e);
            if (THROW_EXCEPTIONS)
                throw new RuntimeException(e);
        }
        return instance;
    }

    /**
     * The constructor is matched by the exact paramTypes and must be public.
     */
    public static Instance createInstance(String className, Class[] paramTypes, Object... args)
    {
        Instance instance = new Instance();
        try
        {
            Class cl = ReflectionCache.getClass(className);
            instance.create(cl, paramTypes, args);
        }
        catch (Exception e)
        {
            MRGSLog.error(String.format("[REFLECTION] Fail to create instance of class %s via reflection", new Object[]{className}), e);
            if (THROW_EXCEPTIONS)
                throw new RuntimeException(e);
        }
        return instance;
    }

    /**
     * Holds an object created by reflection; mInstance stays null when creation failed, and
     * invokeMethod then logs an error and returns null.
     */
    public static class Instance
    {
        private Object mInstance = null;

        Instance()
        {
        }

        public Object getOriginalInstance()
        {
            return this.mInstance;
        }

        private void create(Class cl) throws InstantiationException, IllegalAccessException
        {
            this.mInstance = cl.newInstance();
        }

        private void create(Class cl, Class[] paramTypes, Object... args)
                throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException
        {
            Constructor constructor = cl.getConstructor(paramTypes);
            this.mInstance = constructor.newInstance(args);
        }

        // Uses the no-arg declared constructor, made accessible even when not public
        private void createDeclared(Class cl)
                throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException
        {
            // null as the varargs array here means no parameter types and, below, no arguments, so
            // the no-argument constructor is chosen and called.
            Constructor constructor = cl.getDeclaredConstructor(null);
            constructor.setAccessible(true);
            this.mInstance = constructor.newInstance(null);
        }

        public Object invokeMethod(String methodName, Class[] params, Object... args)
        {
            if ((args != null) && (args.length != params.length))
                throw new RuntimeException(String.format("Number of passed types (%d) does not match number of passed arguments (%d)", new Object[]{Integer.valueOf(params.length), Integer.valueOf(args.length)}));
            if (this.mInstance == null)
            {
                MRGSLog.error(String.format("[REFLECTION] Cannot call dynamic method %s on null-object", new Object[]{methodName}));
                return null;
            }
            try
            {
                // The method is looked up on the runtime class of mInstance, and only public
                // methods are found.
                Class cl = this.mInstance.getClass();
                Method method = cl.getMethod(methodName, params);
                return method.invoke(this.mInstance, args);
            }
            catch (Exception e)
            {
                MRGSLog.error(String.format("[REFLECTION] Fail to invoke dynamic method %s.%s via reflection", new Object[]{this.mInstance.getClass().getName(), methodName}), e);
                if (THROW_EXCEPTIONS)
                    throw new RuntimeException(e);
            }
            return null;
        }
    }

    /**
     * Only classes that load are stored, so a missing name goes back to Class.forName on every
     * call. Hashtable rejects a null key, so getClass(null) throws NullPointerException;
     * isClassExists logs that and returns false.
     */
    abstract static class ReflectionCache
    {
        private static final Map<String, Class> CLASS_CACHE = new Hashtable<>();

        static Class getClass(String name) throws ClassNotFoundException
        {
            Class result = null;
            if (CLASS_CACHE.containsKey(name))
            {
                result = CLASS_CACHE.get(name);
            }
            else
            {
                // Class.forName also initialises the class, so its static initialisers run on the
                // first lookup of each name.
                result = Class.forName(name);

                CLASS_CACHE.put(name, result);
            }

            return result;
        }
    }
}
