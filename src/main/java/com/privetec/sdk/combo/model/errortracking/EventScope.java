/*
 * Plain mutable holder of one event's tags, context values, breadcrumbs, attachment files,
 * fingerprint and description. The getters hand out the stored collections themselves, not copies,
 * so a caller can add to them in place, while each setter swaps the whole reference.
 */
package com.privetec.sdk.combo.model.errortracking;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data attached to one tracked event only. Written in Java so that Kotlin callers can use both the
 * getter/setter form and the property form.
 */
public class EventScope {
    /**
     * Each collection starts empty rather than null, so callers can add entries without a null
     * check until a setter replaces it; the setters accept null, after which the matching getter
     * returns null.
     */
    private Map<String, Object> tagMap = new HashMap<>();
    private Map<String, Object> contextMap = new HashMap<>();
    private List<EventBreadcrumb> breadcrumbs = new ArrayList<>();
    private List<File> attachments = new ArrayList<>();
    private List<String> fingerprint = new ArrayList<>();
    /**
     * The only field with no initial value: it stays null until setDescription is called.
     */
    private String description;

    public Map<String, Object> getTagMap() {
        return tagMap;
    }

    public void setTagMap(Map<String, Object> tagMap) {
        this.tagMap = tagMap;
    }

    public Map<String, Object> getContextMap() {
        return contextMap;
    }

    public void setContextMap(Map<String, Object> contextMap) {
        this.contextMap = contextMap;
    }

    public List<EventBreadcrumb> getBreadcrumbs() {
        return breadcrumbs;
    }

    public void setBreadcrumbs(List<EventBreadcrumb> breadcrumbs) {
        this.breadcrumbs = breadcrumbs;
    }

    public List<File> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<File> attachments) {
        this.attachments = attachments;
    }

    public List<String> getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(List<String> fingerprint) {
        this.fingerprint = fingerprint;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
