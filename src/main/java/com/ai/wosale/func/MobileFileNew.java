/*
 * Overrides the framework file plugin's writeFile to unpack a JSON parameter array and resolve the
 * name against a directory. The name is checked for '..' segments, then written as text or as
 * Base64-decoded bytes to the path DirectionUtil gives, creating the parent directory first.
 */
package com.ai.wosale.func;

import com.ai.ipu.basic.string.Base64;
import com.wade.mobile.frame.IWadeMobile;
import com.wade.mobile.func.MobileFile;
import com.wade.mobile.util.DirectionUtil;
import com.wade.mobile.util.FileUtil;

import java.io.File;

import org.json.JSONArray;

public class MobileFileNew extends MobileFile {
	private DirectionUtil util = DirectionUtil.getInstance(context);
	public MobileFileNew(IWadeMobile wademobile) {
		super(wademobile);
	}
	/**
	 * 写文件
	 * @param param 		0-val,1-fileName,2-dir,3-isCluster,4-dataType
	 * 						val-写入内容：写入字符串或byte[]
	 * 						fileName-文件名
	 * 						dir-字符串目录
	 * 						isCluste-是否写入集群
	 * 						dataType-数据类型
	 */
	@Override
	public void writeFile(JSONArray param) throws Exception {
		String val = param.getString(0);
		String fileName = param.getString(1);
		String dir = param.getString(2);
		// Only the exact string "true" selects the cluster location; any other value means false.
		boolean isCluster = "true".equals(param.getString(3));
		String dataType = param.getString(4);

		String fname = DirectionUtil.getInstance(context).getRelativePath(fileName, dir);
		// Appending is always false from this JSON entry point.
		writeFile(val, fname, isCluster, dataType, false);
	}
	/**
	 * 写文件
	 */
	public void writeFile(String val, String fileName, boolean isCluster,
			String dataType, boolean appending) throws Exception{
		// The check runs on the resolved relative name, so a name such as a/../b is rejected
		// before any directory is created.
		if (fileName == null || hasParentSegment(fileName)) {
			throw new IllegalArgumentException("invalid file name: " + fileName);
		}
		String fullPath = util.getDirection(fileName, isCluster);
		File file = new File(fullPath);
		String parentPath = file.getParent();
		if (!FileUtil.check(parentPath)) {
			FileUtil.createDir(parentPath);
		}
		// Only dataType "0" writes the string as is; every other value, including null, is
		// Base64-decoded first.
		if ("0".equals(dataType)) {
			// 字符串
			FileUtil.writeFile(val, fullPath, appending);
		} else{
			// Base64
			FileUtil.writeFile(Base64.decode(val), fullPath, appending);
		}
	}

	private static boolean hasParentSegment(String path) {
		// Splitting on both slash and backslash, with trimming, catches segments such as " .. " on
		// either separator.
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment.trim())) {
				return true;
			}
		}
		return false;
	}
}
