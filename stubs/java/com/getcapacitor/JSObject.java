// Stand-in for Capacitor's JSObject: a JSON object handed between the plugin and the web page.
package com.getcapacitor;

import org.json.JSONObject;

public class JSObject extends JSONObject {
}
