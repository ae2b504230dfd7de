package com.briberel.win4pos.device;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** Records the DeviceIntf callbacks of the device tests; await runs the main looper meanwhile. */
final class DeviceEvents implements InvocationHandler {
    final List<Object[]> calls = new CopyOnWriteArrayList<>();
    final DeviceIntf intf = (DeviceIntf) Proxy.newProxyInstance(DeviceIntf.class.getClassLoader(), new Class<?>[]{DeviceIntf.class}, this);

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == args[0] : 0;
        Object[] call = new Object[args == null ? 1 : args.length + 1];
        call[0] = method.getName();
        for (int i = 1; i < call.length; i++) {
            call[i] = args[i - 1] instanceof byte[] ? ((byte[]) args[i - 1]).clone() : args[i - 1];   // the app wipes its buffers
        }
        calls.add(call);
        return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
    }

    /** The arguments of the first call of that name within the time (it is taken off), else null. */
    Object[] await(String name, int seconds) throws InterruptedException {
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; ) {
            for (Object[] call : calls) {
                if (call[0].equals(name)) {
                    calls.remove(call);
                    return call;
                }
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        return null;
    }
}
