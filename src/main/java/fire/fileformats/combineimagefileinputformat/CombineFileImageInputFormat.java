package fire.fileformats.combineimagefileinputformat;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.CombineFileRecordReader;
import org.apache.hadoop.mapreduce.lib.input.CombineFileSplit;

//File Format to work with Image files
public class CombineFileImageInputFormat extends
		CombineFileInputFormat<Text, BytesWritable> {

	/**
	 * Each file in a combined split is handed to its own CombineFileImageRecordReader, built
	 * reflectively by the wrapper, so that class must keep the constructor shape the wrapper
	 * expects.
	 */
	@Override
	public RecordReader<Text, BytesWritable> createRecordReader(
			InputSplit split, TaskAttemptContext context) throws IOException {
		
		// CombineFileSplit: A sub-collection of input files to process in a single task.
		// CombineFileRecordReader is a generic wrapper around a RecordReader that reads from various parts of a CombineFileSplit. 
		return new CombineFileRecordReader<Text, BytesWritable>((CombineFileSplit) split,
				context, CombineFileImageRecordReader.class);
	}

	//Files are never split
	@Override
	protected boolean isSplitable(JobContext context, Path file) {
		// Returning false keeps each image whole inside one reader, since a partial byte range
		// would not decode as an image.
		return false;
	}

}
