package song.gururandawa.isharetere;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service. Only a weak reference is held, so a client holding the binder
 * does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> reference;

    public ServiceBinder(T service) {
        reference = new WeakReference<>(service);
    }
}
