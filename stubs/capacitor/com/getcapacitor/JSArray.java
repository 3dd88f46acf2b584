// Stand-in for Capacitor's Android library (not to be had here): a JSON array.
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {
}
