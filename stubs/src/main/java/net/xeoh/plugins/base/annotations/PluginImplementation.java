package net.xeoh.plugins.base.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

// Stand-in for the plug-in framework's @PluginImplementation annotation.
@Retention(RetentionPolicy.RUNTIME)
public @interface PluginImplementation {}
