/*
 * Holds one remote UI section and its components, parsed from JSON, written back to JSON, passed
 * through a Parcel, and ordered by sort. parse and genJSONObject use the same keys, and each
 * component is handled by RemoteComponent. areaSort travels only through the Parcel and is never
 * read from or written to JSON.
 */
package com.landania.firefly.remoteui;

import android.os.Parcel;
import android.os.Parcelable;

import com.landania.firefly.utils.CMBCLog;
import com.landania.firefly.utils.NumberUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteSection implements Parcelable,Comparable<RemoteSection> {
    private static final String TAG = "RemoteSection";

    public String id;
    public String name;
    public boolean status;
    public double sort;
    public double areaSort;
    public List<RemoteComponent> components;
    public String extend;

    /**
     * Orders sections by sort, so Collections.sort puts them in ascending order. A null argument
     * counts as smaller. For example, 2.0 against 1.5 gives 1, unless NumberUtil.isZero(2.0, 1.5)
     * reports them equal, in which case it gives 0.
     */
    @Override
    public int compareTo(RemoteSection another) {
        if(another == null){
            return 1;
        }
        if(NumberUtil.isZero(this.sort,another.sort)){
            return 0;
        }else if(this.sort - another.sort > 0){
            return 1;
        }else {
            return -1;
        }
    }

    public static final Creator<RemoteSection> CREATOR = new Creator<RemoteSection>() {
        public RemoteSection createFromParcel(Parcel source) {
            return new RemoteSection(source);
        }
        public RemoteSection[] newArray(int size) {
            return new RemoteSection[size];
        }
    };

    static final String ID = "id";

    static final String NAME = "name";

    static final String STATUS = "stus";

    static final String SORT = "sort";

    static final String COMPONENTS = "components";

    static final String EXTEND = "extend";

    public RemoteSection(){}

    /**
     * Missing keys get org.json defaults: "" for strings, 0 for status (so status is false), and
     * NaN for sort. Components stay null when the array is absent or empty.
     */
    static RemoteSection parse(JSONObject obj){
        if(obj == null){
            return null;
        }
        RemoteSection group = new RemoteSection();
        try{
            group.id = obj.optString(ID);
            group.name = obj.optString(NAME);
            group.status = obj.optInt(STATUS) > 0;
            group.sort = obj.optDouble(SORT);
            group.components = parseComponents(obj.optJSONArray(COMPONENTS));
            group.extend = obj.optString(EXTEND);
        }catch (Exception e){
            CMBCLog.e(TAG,e.getMessage(),e);
        }
        return group;
    }

    /**
     * Writes the fields under the same keys parse reads. A null id, name or extend is left out of
     * the object, and parse then reads it back as "".
     */
    JSONObject genJSONObject(){
        JSONObject obj = new JSONObject();
        try{
            obj.put(ID,id);
            obj.put(NAME,name);
            obj.put(STATUS,status ? 1 : 0);
            // sort is written as text, for example 1.0 becomes "1.0", and optDouble in parse turns
            // that text back into a number.
            obj.put(SORT,"" +sort);
            JSONArray components = new JSONArray();
            if(this.components != null){
                for(RemoteComponent c : this.components){
                    components.put(c.genJSONObject());
                }
            }
            obj.put(COMPONENTS,components);
            obj.put(EXTEND,extend);
        } catch (JSONException e) {
            CMBCLog.e(TAG,e.getMessage(),e);
        }
        return obj;
    }

    /**
     * Elements that are not JSON objects are logged and skipped, and so are components for which
     * RemoteComponent.parse returns null.
     */
    private static ArrayList<RemoteComponent> parseComponents(JSONArray array){
        if(array == null || array.length() <= 0){
            return null;
        }
        ArrayList<RemoteComponent> components = new ArrayList<RemoteComponent>();
        for(int i = 0; i < array.length(); i++){
            JSONObject obj;
            try {
                obj = array.getJSONObject(i);
                RemoteComponent component =  RemoteComponent.parse(obj);
                if(component != null){
                    components.add(component);
                }
            } catch (JSONException e) {
                CMBCLog.e(TAG,e.getMessage(),e);
            }
        }
        return components;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order of the fields written here must match the order the Parcel constructor reads them
     * back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(status ? 1 : 0);
        dest.writeDouble(sort);
        dest.writeDouble(areaSort);
        dest.writeList(components);
        dest.writeString(extend);
    }

    /**
     * Reads the fields in the same order writeToParcel wrote them, restoring components with
     * RemoteComponent's class loader.
     */
    public RemoteSection(Parcel source){
        id = source.readString();
        name = source.readString();
        status = source.readInt() > 0;
        sort = source.readDouble();
        areaSort = source.readDouble();
        components = source.readArrayList(RemoteComponent.class.getClassLoader());
        extend = source.readString();
    }

}
