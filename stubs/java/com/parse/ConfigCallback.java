// Stand-in for the Parse Android SDK's ConfigCallback (result of ParseConfig.getInBackground).
package com.parse;

public interface ConfigCallback {
    void done(ParseConfig config, ParseException e);
}
