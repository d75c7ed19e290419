package net.xeoh.plugins.base.annotations.events;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

// Stand-in for the plug-in framework's @Shutdown annotation.
@Retention(RetentionPolicy.RUNTIME)
public @interface Shutdown {}
