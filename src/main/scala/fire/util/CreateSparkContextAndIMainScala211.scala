package fire.util

import java.io.{ByteArrayOutputStream, File, PrintWriter}

import scala.tools.nsc.Settings
import scala.tools.nsc.interpreter.IMain

import org.apache.spark.sql.SparkSession

import fire.context.JobContext

/**
 * Makes the one SparkSession of the process, and the Scala interpreter that NodeScala runs its
 * code in.
 */
object CreateSparkContextAndIMainScala211 {

	private var interpreter: IMain = _
	private val outputStream = new ByteArrayOutputStream()

	def create(args: Array[String], appName: String): SparkSession = create(args, appName, "SQLContext")

	/**
	 * "local" as the first argument runs Spark in this process; otherwise spark-submit sets the
	 * master. A sql context that names Hive gets Hive support.
	 */
	def create(args: Array[String], appName: String, sqlContext: String): SparkSession = {
		val builder = SparkSession.builder().appName(appName)
		if (args.length > 0 && args(0) == "local") {
			builder.master("local[*]")
		}
		if (sqlContext != null && sqlContext.toLowerCase.contains("hive")) {
			builder.enableHiveSupport()
		}
		builder.getOrCreate()
	}

	def iMain(): IMain = synchronized {
		if (interpreter == null) {
			val settings = new Settings()
			settings.usejavacp.value = true
			val jar = classOf[JobContext].getProtectionDomain.getCodeSource.getLocation.getPath
			// a launcher's class loader (mvn exec:java, spark-submit) holds the jars that java.class.path lacks
			val loaderJars = Iterator.iterate(classOf[JobContext].getClassLoader)(_.getParent).takeWhile(_ != null)
				.collect { case loader: java.net.URLClassLoader => loader.getURLs.map(url => new File(url.toURI).getPath) }.flatten
			settings.classpath.value = (Seq(settings.classpath.value, jar) ++ loaderJars).mkString(File.pathSeparator)
			interpreter = new IMain(settings, new PrintWriter(outputStream, true))
		}
		interpreter
	}

	def iMainoutputStream(): ByteArrayOutputStream = outputStream
}
