package joe.main.utilities;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;

import joe.util.SerializationHelper;

import calvara.model.ClassModel;
import calvara.model.Model;

/**
 * Builds the model of a trace and saves it for the test generator.
 */
public final class CreateModel {

    private CreateModel() {
        throw new IllegalStateException("no instances");
    }

    /**
     * Builds the model as {@link Model#createFromFiles} does and puts its sizes in the Stats.
     * Writes the serialized {@link Model} to outPrefix.joemodel.calvara and, to
     * outPrefix.instances.serialized, a serialized LinkedHashMap from the name of each modelled
     * class to its number of distinct states.
     */
    public static void createModel(String tracePath, String purePath, String modeledPath,
            String outPrefix) throws IOException {
        Model model = Model.createFromFiles(tracePath, purePath, modeledPath);
        model.updateStats();
        // The model goes to <outPrefix>.joemodel.calvara, the file GenRegressionTests reads with
        // --model.
        SerializationHelper.writeSerialized(new File(outPrefix + ".joemodel.calvara"), model);
        LinkedHashMap<String, Integer> states = new LinkedHashMap<String, Integer>();
        // The state count of a class is the number of vertices in its labelled graph. Classes keep
        // the model's order.
        for (ClassModel cm : model.getClassModels())
            states.put(cm.getTypeInfo().getName(), cm.toLabeledDiGraph().vertices().size());
        SerializationHelper.writeSerialized(new File(outPrefix + ".instances.serialized"), states);
    }
}
