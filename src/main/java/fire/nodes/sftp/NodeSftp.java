/*
 * Uploads a local file or directory tree to an SFTP server. execute authenticates a JSch session
 * with the key file at pemKey and the password, checking the host key against the running user's
 * ~/.ssh/known_hosts. It opens an sftp channel into the channelSftp field and copies sftpUserDir
 * into sftpDirectory through lsFolderCopy. lsFolderCopy relies on that field, so it works only
 * while execute's connection is open. The finally block disconnects the channel and session
 * whether or not the copy succeeds.
 */
package fire.nodes.sftp;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import fire.context.JobContext;
import fire.workflowengine.Node;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeSftp extends Node
{
	private static final Logger logger = LoggerFactory.getLogger(NodeSftp.class);
	private static final long serialVersionUID = 1L;
	public String sftpHost;
	public int sftPort;
	public String sftpUser;
	public String sftpPass;
	public String sftpUserDir;
	public String sftpDirectory;
	public String pemKey;
	public transient JSch jsch;
	public transient Session session;
	public transient Channel channel;
	public transient ChannelSftp channelSftp;

	public NodeSftp()
	{
		
	}
	
	public NodeSftp(int nodeId, String nodeName, String sftpHost, int sftPort, String sftpUser,
			String sftpPass, String sftpUserDir, String sftpDirectory, String pemKey) 
	{
		super(nodeId, nodeName);
		this.sftpHost = sftpHost;
		this.sftPort = sftPort;
		this.sftpUser = sftpUser;
		this.sftpPass = sftpPass;
		this.sftpUserDir = sftpUserDir;
		this.sftpDirectory = sftpDirectory;
		this.pemKey = pemKey;
	}

	@Override
	public void execute(JobContext jobContext) throws Exception 
	{
		logger.info("connecting..."+sftpHost);

        try{
            this.jsch = new JSch();
            jsch.addIdentity(pemKey);
            // Host keys are checked against this file, so the server must already be listed there
            // or connect fails.
            jsch.setKnownHosts(new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts").getPath());

            this.session=jsch.getSession(sftpUser, sftpHost, sftPort);
            this.session.setPassword(sftpPass);
            this.session.connect();
            Channel channel = this.session.openChannel("sftp");
            channel.connect();
            this.channelSftp = (ChannelSftp)channel;
            logger.info("Connected.......");
            logger.info("sftp channel opened and connected.");
            
            lsFolderCopy(sftpUserDir,sftpDirectory);
            System.out.println();
            
        }
        catch(JSchException e){
        	logger.error(e.getMessage());
        	throw e;
        }
        finally
        {
            logger.info("disconnecting...");
            if (channelSftp != null)
            	channelSftp.disconnect();
            if (session != null)
            	session.disconnect();
        }
    }
	
	
     /**
      * Recursive copy into remote directory destPath. A file is put under its own name and
      * overwrites any remote file. A directory is recreated as destPath/name, and each child is
      * copied into it. Names starting with a dot are skipped; for a directory this drops its whole
      * subtree.
      */
     public void lsFolderCopy(String sourcePath,String destPath) throws SftpException, IOException {
    	 
    	 File file = new File(sourcePath);
    	 if(file.isFile())
    	 {
    		 // The cd makes the bare file name passed to put resolve inside destPath.
    		 this.channelSftp.cd(destPath);
    		 if(!file.getName().startsWith(".")){
    			 try (FileInputStream in = new FileInputStream(file)) {
    				 this.channelSftp.put(in, file.getName(), ChannelSftp.OVERWRITE);
    			 }
    		 }
    	 }
    	 else
    	 {
    		 File[] files = file.listFiles();
    		 // listFiles gives null for a missing or unreadable path, so such paths and empty
    		 // directories create nothing remotely.
    		 if (files != null && files.length> 0){

                 if (!file.getName().startsWith(".")){	
 					this.channelSftp.cd(destPath);
 					SftpATTRS attrs=null;
 				    
 	                // stat throws when the remote directory is missing. The error is only logged,
 	                // leaving attrs null so that mkdir runs. Because of the cd above, mkdir
 	                // creates destPath/name.
 	                try {
 	                    attrs = this.channelSftp.stat(destPath+"/"+file.getName());
 	                } catch (Exception e) {
 	                		logger.error(e.getMessage());
 	                }
 	                if (attrs != null) {
 	                		logger.info("Directory exists IsDir");
 	                } else {
 	                		this.channelSftp.mkdir(file.getName());
 	                		logger.info("Creating dir "+file.getName());
 	                }
 	                for (int i = 0 ; i < files.length ; i++ ) {
 	                    // Example: copying /data/in holding a.txt to /up creates /up/in, then puts
 	                    // /up/in/a.txt.
 	                    lsFolderCopy(files[i].getAbsolutePath(), destPath+"/"+file.getName());
 	                    logger.info("\n\n Procession Directory \t"+destPath+"/"+file.getName());
 	                }
 	            }
    		 }
    	 }
     }

}
