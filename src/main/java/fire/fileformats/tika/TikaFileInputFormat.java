/*
 * Hadoop input format that hands each combined split of whole input files to a TikaRecordReader,
 * which yields text keys and text values for the job.
 */
package fire.fileformats.tika;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.CombineFileSplit;

public class TikaFileInputFormat extends CombineFileInputFormat<Text, Text> {

	@Override
	public RecordReader<Text, Text> createRecordReader(InputSplit split, TaskAttemptContext context) throws IOException {
		return new TikaRecordReader((CombineFileSplit) split, context);
	}
	
	//Files are never split
	@Override
	protected boolean isSplitable(JobContext context, Path file) {
		// Returning false keeps every file whole, so no file is cut at a block boundary and each
		// one reaches the reader intact.
		return false;
	}
}
