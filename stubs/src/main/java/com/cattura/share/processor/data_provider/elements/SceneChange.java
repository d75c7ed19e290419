package com.cattura.share.processor.data_provider.elements;

import com.cattura.share.processor.data_provider.Element;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the host's scene-change element: the list of changes found in a run.
public final class SceneChange implements Element {
    private final List<Entry> entries = new ArrayList<>();

    public void add(Entry entry) { entries.add(entry); }

    public static final class Entry implements Element {
        private String sourceID;
        private Timestamp timestamp;
        private Asset screenshot;
        private double percentDifferent;

        public String getSourceID() { return sourceID; }
        public Entry setSourceID(String sourceID) { this.sourceID = sourceID; return this; }
        public Timestamp getTimestamp() { return timestamp; }
        public Entry setTimestamp(Timestamp timestamp) { this.timestamp = timestamp; return this; }
        public Element getScreenshot() { return screenshot; }
        public Entry setScreenshot(Asset screenshot) { this.screenshot = screenshot; return this; }
        public double getPercentDifferent() { return percentDifferent; }
        public Entry setPercentDifferent(double percentDifferent) { this.percentDifferent = percentDifferent; return this; }
    }
}
