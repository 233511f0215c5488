// Stand-in for Google Analytics hit builders (not served here): builds a hit as a field map.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        /**
         * Starts empty here, while the Google Analytics builder starts with &t set to event.
         */
        private final Map<String, String> fields = new LinkedHashMap<String, String>();

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public EventBuilder set(String name, String value) {
            fields.put(name, value);
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<String, String>(fields);
        }
    }
}
