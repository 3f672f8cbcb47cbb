/*
 * Wraps a DataAccess in a JDK dynamic proxy that remembers the results of read-style calls in a
 * shared concurrent map and empties the whole map on every other call. The constructor builds the
 * proxy with this handler, so callers get it through create and then getProxy, and every proxied
 * call enters invoke. invoke sorts each call by its name, builds a key from the name, parameter
 * types and arguments, and on a miss fetches the result through invokeTarget. Calls made directly
 * on getTarget go around the cache and neither fill it nor clear it.
 */
package com.example.demo.dao;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * A handler for a dynamic proxy that caches the results of read methods.
 * <p>
 * This class implements the caching logic by inspecting method names. Methods
 * starting with "get", "load", "count", "find", "has", "is", "calculate" or "sum"
 * are treated as read operations. Their results are cached in memory. All other
 * methods (assumed to be write operations like add, update, delete) will invalidate
 * the entire cache to maintain consistency.
 */
public final class CachingProxyHandler implements InvocationHandler
{
    // Pattern to identify read-only methods by their names. These conventions help distinguish
    // between methods that should be cached and those that should invalidate the whole cache.
    private static final Pattern READ_METHOD_PATTERN =
            Pattern.compile("^(get|load|count|find|has|is|calculate|sum)[A-Z].*");

    // A special marker object to cache null results. Since ConcurrentHashMap does not allow null values,
    // a dummy object is used to represent a legitimate 'null' return value in the cache.
    private static final Object NULL_MARKER = new Object();

    // The actual target implementation that performs database operations.
    private final DataAccess target;

    // The in-memory cache. The key is a list representing the method signature and arguments,
    // and the value is the result of the method call.
    private final Map<List<Object>, Object> cache = new ConcurrentHashMap<>();

    // Counts the clears, so that a read which spans a clear can drop the result it stored.
    private final AtomicLong generation = new AtomicLong();

    // A reference to the final proxy object, created in the constructor.
    private final DataAccess proxy;

    /**
     * Constructs a new handler wrapping the given DAO instance.
     * This private constructor is called by the {@link #create(DataAccess)} factory method.
     *
     * @param delegate The instance of DataAccess to be cached.
     */
    private CachingProxyHandler(DataAccess delegate) {
        this.target = delegate;
        // The proxy implements only DataAccess, so only that interface's methods and Object's
        // equals, hashCode and toString ever reach invoke.
        this.proxy = (DataAccess) Proxy.newProxyInstance(
                DataAccess.class.getClassLoader(),
                new Class<?>[]{DataAccess.class},
                this);
    }

    /**
     * Factory method to create a new instance of the caching proxy handler.
     *
     * @param delegate The DataAccess instance to wrap.
     * @return A new CachingProxyHandler containing the proxied DAO.
     */
    public static CachingProxyHandler create(DataAccess delegate) {
        return new CachingProxyHandler(delegate);
    }

    /**
     * Retrieves the dynamically created proxy instance that uses this caching handler.
     *
     * @return The caching proxy DataAccess instance.
     */
    public DataAccess getProxy() {
        return this.proxy;
    }

    /**
     * Retrieves the underlying target DAO instance wrapped by this handler.
     *
     * @return The target DataAccess instance.
     */
    public DataAccess getTarget() {
        return this.target;
    }

    /**
     * Clears all entries from the cache. This should be called after any operation
     * that modifies the underlying data to ensure consistency.
     */
    public void clearCache() {
        // invoke also calls this for every non-read method; it is public so that changes made
        // through getTarget can be followed by a manual clear.
        generation.incrementAndGet();
        cache.clear();
    }

    /**
     * Each cache hit on a list returns a fresh ArrayList, but the elements are shared with the
     * cached list, so changing an element changes what later hits return; a non-list result is the
     * same instance on every hit.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        // --- Handle methods from java.lang.Object (equals, hashCode, etc.) ---
        // These methods should not be cached and should be handled directly.
        if (method.getDeclaringClass() == Object.class) {
            // equals and hashCode both use the proxy's identity and so stay consistent: two
            // proxies over the same target are never equal.
            return switch (method.getName()) {
                case "equals" -> proxy == args[0];
                case "hashCode" -> System.identityHashCode(proxy);
                // Any other Object method that reaches here, in practice toString, yields this
                // label with the target's own toString inside.
                default -> "ReadCachingLegalDAO(" + target + ")"; // Fallback for toString()
            };
        }

        // --- Cache Invalidation Logic ---
        // If the method does not match the pattern for a read operation, it's assumed to be a write operation.
        // In this case, the entire cache is cleared to prevent stale data.
        if (!READ_METHOD_PATTERN.matcher(method.getName()).matches()) {
            // For example getLawsuitById matches, but isolateCase or a bare get does not, because
            // the prefix must be followed by an uppercase letter; such calls clear the cache. The
            // clear runs before the target call, so the cache is emptied even when the write then
            // throws. It runs again afterwards, so a read that started during the write cannot keep
            // the data from before it.
            clearCache();
            try {
                return invokeTarget(method, args);
            } finally {
                clearCache();
            }
        }

        // --- Read-Only Caching Logic ---
        // If the method is a read operation, we proceed to build a cache key.
        List<Object> key = buildCacheKey(method, args);
        // The get and the later put are separate steps, so concurrent misses on one key may each
        // call the target, and the last put is the one kept.
        Object cachedResult = cache.get(key);

        // A null from the map always means a miss, because null results are stored as NULL_MARKER;
        // if the target throws, nothing is stored.
        if (cachedResult == null) {
            // Cache miss: The result is not in the cache.
            // Invoke the actual method on the target object.
            long startGeneration = generation.get();
            Object result = invokeTarget(method, args);
            // Use the NULL_MARKER for null results to allow caching them.
            cachedResult = (result == null) ? NULL_MARKER : result;
            // Store the new result in the cache.
            cache.put(key, cachedResult);
            // A clear that ran while this result was being fetched makes it possibly outdated.
            if (generation.get() != startGeneration) {
                cache.remove(key, cachedResult);
            }
        }

        // Return the cached or newly fetched result.
        return (cachedResult == NULL_MARKER) ? null : copyIfList(cachedResult);
    }

    /**
     * Defensively copies a list to prevent external modification of the cached list.
     *
     * @param result The object to copy.
     * @return A new ArrayList if the input is a List, otherwise the original object.
     */
    private static Object copyIfList(Object result) {
        // If the cached result is a List, return a new mutable list (a defensive copy)
        // to prevent the caller from modifying the cached object.
        return (result instanceof List<?> list) ? new ArrayList<>(list) : result;
    }

    /**
     * Invokes the method on the target object and unwraps any exceptions.
     *
     * @param method The method to invoke.
     * @param args   The arguments for the method.
     * @return The result of the method invocation.
     * @throws Throwable The original exception thrown by the target method.
     */
    private Object invokeTarget(Method method, Object[] args) throws Throwable {
        // args is null for no-argument methods, and Method.invoke accepts that; reflective errors
        // other than InvocationTargetException pass through unchanged.
        try {
            // Invoke the method on the real DAO instance.
            return method.invoke(target, args);
        } catch (InvocationTargetException ite) {
            // When using reflection, exceptions from the invoked method are wrapped in
            // InvocationTargetException. We unwrap it to rethrow the original exception,
            // making the proxy behave transparently.
            throw ite.getCause();
        }
    }

    /**
     * Builds a unique key for caching based on the method signature and its arguments.
     *
     * @param method The method being invoked.
     * @param args   The arguments passed to the method.
     * @return A list of objects acting as a composite key.
     */
    private static List<Object> buildCacheKey(Method method, Object[] args) {
        // The key consists of the method name, its parameter types, and its arguments.
        Object[] keyArray = new Object[2 + (args == null ? 0 : args.length)];
        // For getLawsuitById(5) the key becomes ["getLawsuitById", [int], 5]; the parameter-type
        // list keeps overloads with the same name apart.
        int i = 0;
        keyArray[i++] = method.getName();
        keyArray[i++] = Arrays.asList(method.getParameterTypes());
        if (args != null) {
            System.arraycopy(args, 0, keyArray, i, args.length);
        }
        // List equality compares elements, so a hit depends on the arguments' own equals and
        // hashCode; an array argument matches only the same array instance.
        return Arrays.asList(keyArray);
    }
}
