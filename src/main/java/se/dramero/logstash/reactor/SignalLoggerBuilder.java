package se.dramero.logstash.reactor;

import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

import reactor.core.publisher.Signal;
import reactor.util.context.Context;

import se.dramero.taggedmessage.Tags;

public class SignalLoggerBuilder {

    /**
     * Stage reached once onNext fixes the element type; a later onNext switches the builder to
     * that call's type U.
     */
    public interface OnNextLoggerBuilder<T> {

        OnNextLoggerBuilder<T> withContextTags(Function<Context, Tags> contextTags);

        <U> OnNextLoggerBuilder<U> onNext(Level logLevel, BiFunction<Tags, U, Tags> next);

        <U> OnNextLoggerBuilder<U> onNext(Level logLevel, Predicate<Signal<? extends U>> test, BiFunction<Tags, U, Tags> next);

        OnNextLoggerBuilder<T> onError(Level logLevel, BiFunction<Tags, Throwable, Tags> error);

        /**
         * Accepts signals of the element type set by the latest onNext call.
         */
        Consumer<Signal<? extends T>> build();
    }

    /**
     * Entry stage before any element type is known, so build() accepts signals of any element
     * type.
     */
    public interface OnErrorLoggerBuilder {

        OnErrorLoggerBuilder withContextTags(Function<Context, Tags> contextTags);

        <U> OnNextLoggerBuilder<U> onNext(Level logLevel, BiFunction<Tags, U, Tags> next);

        <U> OnNextLoggerBuilder<U> onNext(Level logLevel, Predicate<Signal<? extends U>> test, BiFunction<Tags, U, Tags> next);

        OnErrorLoggerBuilder onError(Level logLevel, BiFunction<Tags, Throwable, Tags> error);

        Consumer<Signal<?>> build();
    }

    // Starts with no context tags and logs errors at ERROR level with the error message
    public static OnErrorLoggerBuilder forLogger(Logger logger) {
        return new OnErrorLoggerBuilderImpl(logger, context -> Tags.empty(), Level.ERROR, TagDecorators.errorMessage());
    }

}
