// Stand-in for the JPush client SDK's TagAliasCallback (the SDK is not served; see stubs/).
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
    void gotResult(int code, String alias, Set<String> tags);
}
