package com.cattura.share.processor;

import cattura.utils.parsing.StringMimeType;
import cattura.utils.time.Clock;

import com.cattura.share.processor.data_provider.Element;
import com.cattura.share.processor.event.Event;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collection;
import java.util.List;

// Stand-in for the processing host's plug-in API: processors, their state and status, their factories and what the host injects.
public interface Processor<I, O> {
    enum TYPE { ADAPT }

    enum ERROR_ACTION { STOP }

    final class STATE {
        public enum TYPE { CREATED, REGISTERED, RUNNING, PAUSED, STOPPING, TERMINATED }

        private volatile TYPE _type = TYPE.CREATED;

        public TYPE getType() { return _type; }
        public void setType(TYPE type) { _type = type; }
        public boolean isAtLevel(TYPE type) { return _type.compareTo(type) >= 0; }
    }

    final class STATUS {
        public enum TYPE { OK, FAILED }

        private volatile TYPE _type = TYPE.OK;
        private volatile Throwable _exception;

        public TYPE getType() { return _type; }
        public void setType(TYPE type) { _type = type; }
        public Throwable getException() { return _exception; }
        public void setException(Throwable exception) { _exception = exception; }
    }

    @interface Subscribe {
        String event();

        Class<?> type() default Object.class;
    }

    @interface Inject {
        @interface Logger {}
        @interface ExceptionHandler {}
        @interface ThreadFactory {}
        @interface Clock {}
        @interface ParentProcessors {}
        @Retention(RetentionPolicy.RUNTIME) @interface WorkingDirectory {}
        @Retention(RetentionPolicy.RUNTIME) @interface Dispatcher {}
        @Retention(RetentionPolicy.RUNTIME) @interface Output {}
    }

    STATE getState();

    STATUS getStatus();

    default String getID() { return getClass().getName(); }
    default TYPE getType() { return TYPE.ADAPT; }
    default String getPluginID() { return getID(); }
    default long getFinishTimeout() { return 0; }
    default StringMimeType getOutput(Element.TYPE type) { return null; }
    default void onStart() {}
    default void onStop() {}
    default void onPause() {}
    default void onResume() {}
    default void onPacket(Event<I> event) {}
    default void onParentState(Event<STATE> event) throws Exception {}
    default ERROR_ACTION onError(Throwable error) { return ERROR_ACTION.STOP; }
    default void onRegister(File workingDir, Clock systemClock, Collection<Processor> parents) {}

    /** A plain processor that keeps its state and status. */
    class Default<I, O> implements Processor<I, O> {
        private final STATE _state = new STATE();
        private final STATUS _status = new STATUS();

        public void setState(STATE.TYPE type) { _state.setType(type); }
        @Override public STATE getState() { return _state; }
        @Override public STATUS getStatus() { return _status; }
    }

    interface Factory {
        @Retention(RetentionPolicy.RUNTIME)
        @interface AlsoKnownAs {
            String[] value();
        }

        @interface Inject {
            @Retention(RetentionPolicy.RUNTIME) @interface Settings {}
        }

        enum Option {
            INVALID;

            public Processor make(StringMimeType options) {
                final Processor processor = new Processor.Default<>();
                processor.getStatus().setType(STATUS.TYPE.FAILED);
                processor.getStatus().setException(new IllegalArgumentException("Invalid options"));
                return processor;
            }
        }

        boolean init();

        boolean verify(StringMimeType options);

        Processor make(StringMimeType options, String... strings);

        List<Element.TYPE> getInputInterests();

        List<Element.TYPE> getOutputInterests();

        ListenableFuture<StringMimeType> getOptions(StringMimeType... options);

        void onShutdown();

        abstract class Default implements Factory {
            private final String _name;

            protected Default(String name, Processor.TYPE type) { _name = name; }
            public String getName() { return _name; }
        }
    }
}
