/*
 * Stand-in for the game's native engine, libgladiators.so, which is not part of this repository.
 * It exists so that GladiatorsActivity's System.loadLibrary("gladiators") succeeds on the JVM; it
 * runs no game. Under Robolectric, NativeActivity never calls into it (see ShadowNativeActivity).
 */
#include <stddef.h>

void ANativeActivity_onCreate(void *activity, void *savedState, size_t savedStateSize)
{
}
