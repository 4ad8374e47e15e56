/*
 * Registers MLlib's LabeledPoint with Kryo, for Spark jobs that name this class as their
 * registrator.
 */
package fire.spark;

import com.esotericsoftware.kryo.Kryo;

import org.apache.spark.mllib.regression.LabeledPoint;
import org.apache.spark.serializer.KryoRegistrator;

public class Registrator implements KryoRegistrator {
    public void registerClasses(Kryo kryo) {
        kryo.register(LabeledPoint.class);
    }
}
