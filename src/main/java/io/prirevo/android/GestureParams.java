/*
 * Holds the description of a gesture: an id, a type, a direction, how many touches it needs and
 * how many taps. Getters and setters read and change each field. toString gives the values as a
 * JSON object string, and the gesture type goes out under the key "type".
 */
package io.prirevo.android;

import org.json.JSONException;
import org.json.JSONObject;

public class GestureParams {
    private String id;
    private String gestureType;
    private String direction;  
    /**
     * These defaults never take effect, because the only constructor assigns both fields.
     */
    private int requiredTouches = 1;
    private int requiredTaps = -1;
    
    public GestureParams(String id, String type, String direction, int requiredTouches, int requiredTaps) {
        this.id = id;
        this.gestureType = type;
        this.direction = direction;
        this.requiredTouches = requiredTouches;
        this.requiredTaps = requiredTaps;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGestureType() {
        return gestureType;
    }

    public void setGestureType(String gestureType) {
        this.gestureType = gestureType;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public int getRequiredTouches() {
        return requiredTouches;
    }

    public void setRequiredTouches(int requiredTouches) {
        this.requiredTouches = requiredTouches;
    }

    public int getRequiredTaps() {
        return requiredTaps;
    }

    public void setRequiredTaps(int requiredTaps) {
        this.requiredTaps = requiredTaps;
    }

    @Override
    public String toString() {
        JSONObject js = new JSONObject();
        try {
            // Android's JSONObject drops a key whose value is null, so a null string field is left
            // out of the output.
            js.put("id", id);
            js.put("type", gestureType);
            js.put("direction", direction);
            js.put("requiredTouches", requiredTouches);
            js.put("requiredTaps", requiredTaps);
        } catch (JSONException e) {
            // If put fails, the keys already added are still serialized.
            e.printStackTrace();
        }

        return js.toString();
    }
}
