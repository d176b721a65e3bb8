// Stand-in for Google DataTransport's EventInternal.
package com.google.android.datatransport.runtime;

public class EventInternal {
}
