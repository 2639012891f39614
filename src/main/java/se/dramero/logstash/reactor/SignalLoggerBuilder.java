/*
 * Builds a consumer of Reactor signals that logs onNext values and errors to a Log4j logger,
 * tagging each entry with tags derived from the signal's context. One immutable record implements
 * both builder interfaces. Each builder method returns a new copy with one or two fields replaced,
 * so calls can be chained before build(). Calling onNext moves to the typed next-builder, whose
 * built consumer accepts signals of that element type.
 */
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

    public interface OnNextLoggerBuilder<T> {

        OnNextLoggerBuilder<T> withContextTags(Function<Context, Tags> contextTags);

        <U> OnNextLoggerBuilder<U> onNext(Level logLevel, BiFunction<Tags, U, Tags> next);

        <U> OnNextLoggerBuilder<U> onNext(Level logLevel, Predicate<Signal<? extends U>> test, BiFunction<Tags, U, Tags> next);

        OnNextLoggerBuilder<T> onError(Level logLevel, BiFunction<Tags, Throwable, Tags> error);

        Consumer<Signal<? extends T>> build();
    }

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

    public static class TagDecorators {
        public static BiFunction<Tags, Throwable, Tags> errorMessage() {
            // String.valueOf turns a null message into the text "null" instead of passing null as
            // the tag value.
            return (tags, error) -> tags.with("error", String.valueOf(error.getMessage()));
        }
    }

    /**
     * Needed because onNext reuses this record for any element type U through raw casts.
     */
    @SuppressWarnings("unchecked")
    private record OnErrorLoggerBuilderImpl(Logger logger, Function<Context, Tags> contextTags, Level errorLevel, BiFunction<Tags, Throwable, Tags> errorDecorator, Level nextLevel, Predicate<Signal<?>> test, BiFunction<Tags, Object, Tags> next) implements OnErrorLoggerBuilder, OnNextLoggerBuilder<Object> {

        OnErrorLoggerBuilderImpl(Logger logger, Function<Context, Tags> contextTags, Level errorLevel, BiFunction<Tags, Throwable, Tags> errorDecorator) {
            // Until onNext is configured, the predicate rejects every signal and the level is OFF,
            // so the null next function is never applied.
            this(logger, contextTags, errorLevel, errorDecorator, Level.OFF, signal -> false, null);
        }

        public OnErrorLoggerBuilderImpl withContextTags(Function<Context, Tags> contextTags) {
            return new OnErrorLoggerBuilderImpl(logger, contextTags, errorLevel, errorDecorator, nextLevel, test, next);
        }

        public <U> OnNextLoggerBuilder<U> onNext(Level logLevel, BiFunction<Tags, U, Tags> next) {
            return onNext(logLevel, signal -> true, next);
        }

        public <U> OnNextLoggerBuilder<U> onNext(Level logLevel, Predicate<Signal<? extends U>> test, BiFunction<Tags, U, Tags> next) {
            // The raw casts let one record serve every U; the consumer from build() must then only
            // receive signals whose values are of type U.
            return (OnNextLoggerBuilder) new OnErrorLoggerBuilderImpl(logger, contextTags, errorLevel, errorDecorator, logLevel, (Predicate) test, (BiFunction) next);
        }

        public OnErrorLoggerBuilderImpl onError(Level logLevel, BiFunction<Tags, Throwable, Tags> error) {
            // Replaces both the error level and the decorator, keeping the onNext settings.
            return new OnErrorLoggerBuilderImpl(logger, contextTags, logLevel, error, nextLevel, test, next);
        }

        public Consumer<Signal<?>> build() {
            return signal -> {
                // Context tags are computed for every signal, even onComplete, which logs nothing.
                Tags tags = contextTags.apply(Context.of(signal.getContextView()));
                // An onNext rejected by the test is not logged, since the else branch only matches
                // errors.
                if (signal.isOnNext() && test.test(signal)) {
                    logger.log(nextLevel, next.apply(tags, signal.get()));
                } else if (signal.isOnError()) {
                    logger.log(errorLevel, errorDecorator.apply(tags, signal.getThrowable()));
                }
            };
        }
    }

}
