package calvara.model;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Serializable;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import joe.util.Files;

import calvara.events.Event;
import calvara.events.MethodOrCtorEntryEvent;
import calvara.events.MethodOrCtorEvent;
import calvara.parse.EventTraceParser;
import calvara.parse.IEventConsumer;
import calvara.parse.Instance;
import calvara.purity.PurityFileReader;
import calvara.purity.PurityInfo;

/**
 * The class models built from one trace, one per modelled class, in the order the trace first
 * shows an object of the class.
 *
 * Each object's history holds the entry and exit events of the calls it took part in as
 * receiver, argument or return value. An entry and its exit count as one call: a constructor's
 * entry, whose receiver is not built yet, and the entry of a call that returns the object both
 * belong to the object's history. Primitives, strings, null and unbuilt receivers are not
 * modelled. The other trace events are not used.
 */
public final class Model implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Set<ClassModel> classModels = new LinkedHashSet<ClassModel>();

    private Model(LineNumberReader trace, PurityInfo purityInfo, WhatToModel whatToModel)
            throws IOException {
        // Resets the shared label counter so this model's outcomes are numbered from the start.
        MethodSequenceOutcome.resetLabelCounter();
        // events and instances are parallel: instances.get(i) holds the objects of events.get(i).
        // open holds the indices of entries still awaiting their exit, innermost first.
        final List<MethodOrCtorEvent> events = new ArrayList<MethodOrCtorEvent>();
        final List<Set<Instance>> instances = new ArrayList<Set<Instance>>();
        final Deque<Integer> open = new ArrayDeque<Integer>();
        EventTraceParser.readTraceAndCalculate(trace, new IEventConsumer() {
            public void consumeEvent(Event event) {
                if (!(event instanceof MethodOrCtorEvent))
                    return;
                MethodOrCtorEvent call = (MethodOrCtorEvent) event;
                // Insertion order is receiver, parameters, return value. An object filling several
                // positions is added once, so its history gets the event once.
                Set<Instance> in = new LinkedHashSet<Instance>();
                if (call.getReceiver() != null)
                    in.add(call.getReceiver());
                in.addAll(call.getParameters());
                if (call.getReturnValue() != null)
                    in.add(call.getReturnValue());
                if (call instanceof MethodOrCtorEntryEvent) {
                    // Pushed before the add below, so this is the entry's index in events.
                    open.push(events.size());
                } else {
                    // An exit with no open matching entry keeps its own set only.
                    int entry = ObjectHistory.matchEntry(events, open, call);
                    if (entry >= 0) {
                        // entry and exit share one set, so both reach every history
                        instances.get(entry).addAll(in);
                        in = instances.get(entry);
                    }
                }
                events.add(call);
                instances.add(in);
            }
        });

        // Linked maps keep the order in which classes and objects first appear; that order becomes
        // the order of classModels.
        Map<Class<?>, Map<Instance, List<MethodOrCtorEvent>>> byClass =
            new LinkedHashMap<Class<?>, Map<Instance, List<MethodOrCtorEvent>>>();
        // Events are walked in index order, so each history is in trace order. An entry reaches an
        // object's history through the set shared with its exit, even before the object exists.
        for (int i = 0; i < events.size(); i++) {
            for (Instance instance : instances.get(i)) {
                if (!isModelled(instance, whatToModel))
                    continue;
                Map<Instance, List<MethodOrCtorEvent>> histories = byClass.get(instance.getTypeInfo());
                if (histories == null) {
                    histories = new LinkedHashMap<Instance, List<MethodOrCtorEvent>>();
                    byClass.put(instance.getTypeInfo(), histories);
                }
                List<MethodOrCtorEvent> history = histories.get(instance);
                if (history == null) {
                    history = new ArrayList<MethodOrCtorEvent>();
                    histories.put(instance, history);
                }
                history.add(events.get(i));
            }
        }
        for (Map.Entry<Class<?>, Map<Instance, List<MethodOrCtorEvent>>> e : byClass.entrySet())
            classModels.add(new ClassModel(e.getKey(), e.getValue(), purityInfo));
    }

    private static boolean isModelled(Instance instance, WhatToModel whatToModel) {
        // Objects without a UID or a type, and classes not chosen by whatToModel, get no history.
        return !instance.isNull() && !instance.isPrimitiveOrString() && instance.getUID() != null
            && instance.getTypeInfo() != null && whatToModel.isModelled(instance.getTypeInfo());
    }

    /**
     * Builds the model of a trace text; pure is the text of a purity file ("" for none).
     */
    public static Model createFromTrace(String trace, String pure, WhatToModel whatToModel)
            throws IOException {
        // An empty pure text gives purity information with no entries.
        return new Model(new LineNumberReader(new StringReader(trace)),
                new PurityInfo(PurityFileReader.createFromLines(pure)), whatToModel);
    }

    /**
     * Builds the model from a trace, a purity file and a list of modelled classes, one per line.
     */
    public static Model createFromInputStream(InputStream trace, InputStream purity,
            InputStream whatToModel) throws IOException {
        // The trace and the list of classes are read as UTF-8. The class list is read fully into
        // memory. The streams are not closed here.
        return new Model(new LineNumberReader(new InputStreamReader(trace, StandardCharsets.UTF_8)),
                new PurityInfo(PurityFileReader.createFromInputStream(purity)),
                WhatToModel.createFromList(new String(whatToModel.readAllBytes(), StandardCharsets.UTF_8)));
    }

    /**
     * Builds the model from a trace file, a purity file and a file of modelled classes, one per
     * line.
     */
    public static Model createFromFiles(String tracePath, String purePath, String whatToModelPath)
            throws IOException {
        return new Model(Files.getFileReader(tracePath),
                new PurityInfo(PurityFileReader.createFromFile(purePath)),
                WhatToModel.createFromList(Files.getFileContents(new File(whatToModelPath))));
    }

    public Set<? extends ClassModel> getClassModels() {
        // Read-only view; the set is only filled by the constructor.
        return Collections.unmodifiableSet(classModels);
    }

    /**
     * The dot graphs of the class models, one after the other.
     */
    public String toDotSource() {
        StringBuilder b = new StringBuilder();
        for (ClassModel cm : classModels)
            b.append(cm.toDotSource());
        return b.toString();
    }

    /**
     * Puts the sizes of this model's class models in {@link Stats#getInstance()}.
     */
    public void updateStats() {
        Stats.getInstance().update(classModels);
    }
}
