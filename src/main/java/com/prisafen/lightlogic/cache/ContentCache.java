/*
 * Holds the loaded account tree in memory as one process-wide instance, created on the first
 * getInstance call. Lookups go down from account to its sites to that site's loads, matching each
 * level by record id and taking the first match. A missing id or a null child list at any level
 * ends the search with null.
 */
package com.prisafen.lightlogic.cache;

import com.prisafen.lightlogic.model.Load;
import com.prisafen.lightlogic.model.Project;
import com.prisafen.lightlogic.model.Site;

import java.util.ArrayList;
import java.util.List;

public class ContentCache {

    /**
     * Public and mutable; callers fill or replace it, and the find methods read whatever it holds
     * at call time.
     */
    public List<Project> accounts = new ArrayList<>();

    private static ContentCache instance;

    private ContentCache() {
    }

    public static ContentCache getInstance() {
        if (instance == null) {
            instance = new ContentCache();
        }
        return instance;
    }

    public Project findAccount(int recordId) {
        for (Project s : accounts) {
            if (s.recordId == recordId) {
                return s;
            }
        }
        return null;
    }

    public Site findLocation(int accountId, int locationId) {
        Project account = findAccount(accountId);
        if (account == null || account.sites == null) {
            return null;
        }

        for (Site s : account.sites) {
            if (s.recordId == locationId) {
                return s;
            }
        }
        return null;
    }

    public Load findScene(int accountId, int locationId, int sceneId) {
        Site l = findLocation(accountId, locationId);
        if (l == null || l.loads == null) {
            return null;
        }

        for (Load sc : l.loads) {
            if (sc.recordId == sceneId) {
                return sc;
            }
        }
        return null;
    }
}
