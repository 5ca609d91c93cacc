/*
 * Fetches a file by HTTP GET into a temporary file, checks its MD5 against the expected checksum,
 * and copies it to the destination only if they match. The input stream, output stream and
 * response are closed in finally. An I/O error deletes the temporary file and returns false.
 */
package com.aliyun.tianji.cloudmonitor.download;

import com.aliyun.tianji.cloudmonitor.utils.FileUtils;
import com.aliyun.tianji.cloudmonitor.utils.IOUtils;
import com.aliyun.tianji.cloudmonitor.utils.MD5Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.PreDestroy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class HttpDownloader {
    @Autowired
    private CloseableHttpClient httpclient;

    @Autowired
    private RequestConfig requestConfig;

    private Log log = LogFactory.getLog(getClass());

    @PreDestroy
    private void cleanup() throws IOException {
        IOUtils.close(httpclient);
    }

    /**
     * Returns false for a null argument or an I/O failure; otherwise returns whether saveTo exists
     * at the end.
     */
    public boolean download(FileInfo fileInfo, File saveTo) {
        if (fileInfo == null) {
            return false;
        }
        if (saveTo == null) {
            return false;
        }

        HttpGet httpGet = new HttpGet(fileInfo.getUri());
        httpGet.setConfig(requestConfig);

        InputStream in = null;
        OutputStream out = null;
        File tmp = null;
        CloseableHttpResponse response = null;

        try {
            // The temporary file is created before the request is sent, so an answer other than
            // 200 leaves it empty and the checksum check below decides the outcome.
            tmp = File.createTempFile(fileInfo.getChecksum(), ".tmp");

            response = httpclient.execute(httpGet);

            log.debug("http status:" + response.getStatusLine());
            if (response.getStatusLine() != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                in = entity.getContent();
                out = new FileOutputStream(tmp);

                int byteread = 0;
                byte[] buffer = new byte[2048];
                // Copies the body in 2048-byte chunks until read returns -1 at the end of the
                // stream.
                while ((byteread = in.read(buffer)) != -1) {
                    out.write(buffer, 0, byteread);
                }

                log.debug("写入临时目录:" + tmp.getAbsolutePath());

                // Reads the entity to its end so the connection can be reused once the response is
                // closed.
                EntityUtils.consume(entity);
            }
        } catch (IOException e) {
            log.error("下载文件错误:" + e.getMessage() + " 文件信息:" + fileInfo.toString());
            if (tmp != null) {
                tmp.delete();
            }
            return false;
        } finally {
            IOUtils.close(in);
            IOUtils.close(out);
            // Releases the connection also when a non-200 answer's body was not read.
            IOUtils.close(response);
        }

        if (tmp == null) {
            return false;
        }

        String md5 = MD5Utils.MD5(tmp);

        // If the checksums do not match, nothing is copied to saveTo.
        if (md5.equals(fileInfo.getChecksum())) {
            FileUtils.copy(tmp, saveTo);
        } else {
            log.debug("checksum校验失败:" + fileInfo + " 临时文件md5:" + md5);
        }

        // The temporary file is deleted whether or not the checksum matched.
        tmp.delete();
        return saveTo.exists();
    }
}
