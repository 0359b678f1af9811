// Stand-in for PkRSS (com.pkmmte.pkrss): only the members this app calls.
package com.pkmmte.pkrss;

public interface Callback {
    void OnPreLoad();

    void OnLoaded(ParsedFeed feed);

    void OnLoadFailed();
}
