package com.cattura.share.processor.data_provider.elements;

import com.cattura.share.processor.data_provider.Element;

// Stand-in for the host's video-frame element.
public final class VideoFrame implements Element {}
