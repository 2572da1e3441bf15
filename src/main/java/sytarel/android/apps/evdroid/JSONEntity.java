/*
 * A string HTTP entity whose JSON text is encoded as UTF-8 and whose Content-Type header always
 * reads application/json.
 */
package sytarel.android.apps.evdroid;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

class JSONEntity extends StringEntity {

    public JSONEntity(JSONObject json) throws UnsupportedEncodingException {
        super(json.toString(), "UTF-8");

    }
    @Override
    public Header getContentType() {
        return new BasicHeader("Content-Type", "application/json");
    }
}
