package com.pax.poslink;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * WebService 用于基于HTTP协议的交易
 * 需要同时使用 Log类辅助 ，输出交易中的错误信息
 */
public class WebService
{
	/**
	 * METHOD 用于指定HTTP请求所使用的方法
	 * 本类仅支持POST和GET两种
	 */
	public enum METHOD
	{
		GET,
		POST
	}
	
	private String url = "";
	private METHOD method = METHOD.GET;
	
	/**
	 * A HashMap, so the order of parameters in the query need not match the order in which they
	 * were set.
	 */
	private Map<String, String> requestVars = new HashMap<>();
	/**
	 * Refilled on each parse; a key missing from the reply gives null from getResponseVar, not the
	 * empty string that is returned on exception.
	 */
	private Map<String, String> responseVars = new HashMap<>();
	
	/**
	 * 使用指定的URL初始化一个WebService对象，默认请求方法为METHOD.GET
	 * @param url 需要请求的地址，无需包含协议头
	 */
	public WebService(String url)
	{
		this(url, METHOD.GET);
	}
	/**
	 * 使用指定的URL和请求方法初始化一个WebService对象
	 * @param url 需要请求的地址，无需包含协议头
	 * @param method 指定本次请求所用的HTTP方法
	 */
	public WebService(String url, METHOD method)
	{
		this.url = url;
		this.method = method;
	}
	
	/**
	 * 指定需要发送到后台的参数，key为参数名，val为参数值
	 * 对于GET请求，会将这里的参数拼接到URL的后面。对于POST请求，则会将参数放置到POST Body中
	 * @param key 参数名
	 * @param val 参数值
	 * @return 设置是否成功
	 */
	public boolean setRequestVar(String key, String val)
	{
		try
		{
			// Setting a key again replaces its earlier value.
			requestVars.put(key, val);
			return true;
		}
		catch(Exception ex)
		{
			Log.exceptionLog(ex);
			return false;
		}
	}
	
	/**
	 * 返回后台给出的响应中的指定的参数的值
	 * @param key 参数名
	 * @return 参数值
	 */
	public String getResponseVar(String key)
	{
		try
		{
			return responseVars.get(key);
		}
		catch(Exception ex)
		{
			Log.exceptionLog(ex);
			return "";
		}
	}
	
	/**
	 * 发送HTTP请求
	 * @return 返回0表示成功，失败时抛出异常
	 */
	public int process()
	{
		try
		{
			String surl = "http://" + url;
			
			if(method == METHOD.GET) // 对于GET方法，所有的需要发送的参数都会放置到URL
			{
				// With no variables set, the URL ends in a bare question mark.
				surl += "?" + buildQuery();
			}
			
			URL u = new URL(surl); // 打开URL连接
			HttpURLConnection uc = (HttpURLConnection)u.openConnection();
			
			if(method == METHOD.POST) // 对于POST方法，所有的需要发送的参数都会放置到POST Body中
			{
				uc.setDoInput(true);
				uc.setDoOutput(true);
				uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				PrintWriter pw = new PrintWriter(uc.getOutputStream()); // 写Body数据，需要先序列化参数列表为字符串
				pw.print(buildQuery());
				pw.flush();  
			}
			
			if(uc.getResponseCode() >= 300) // 判断HTTP状态，状态码大于等于300均作为失败处理
			{
				int code = uc.getResponseCode();
				uc.disconnect();
				throw new Exception("HTTP Request is not success, Response code is " + code);
			}
			
			StringBuffer sb = new StringBuffer();  
			BufferedReader br = null;

			try
			{
				br = new BufferedReader(new InputStreamReader(uc.getInputStream())); // 读HTTP Response
			}
			catch(IOException ex)
			{
				Log.exceptionLog(ex);
				uc.disconnect();
				throw new Exception("system error: BufferedReader");
			}
			
			String str = "";
			try
			{
				// readLine drops line terminators, so the lines reach parseResponse joined with
				// nothing between them.
				while((str = br.readLine()) != null)   
				{   
					sb.append(str);   
				}
			}
			finally // 读完或读失败都释放连接
			{
				br.close();
				uc.disconnect();
			}
			if (!parseResponse(sb.toString())) // 解析Response的XML信息
			{
				throw new Exception("system error: parse response");
			}
			return 0;
		}
		catch(Exception ex)
		{
			// sneakyThrow never returns normally; the throw keyword only satisfies the compiler.
			throw sneakyThrow(ex);
		}
	}
	
	private String buildQuery() throws UnsupportedEncodingException
	{
		String query = "";
		
		for(Map.Entry<String, String> entry : requestVars.entrySet())
		{
			// A null value becomes the text null through String.valueOf; the key a b with the
			// value x&y yields a+b=x%26y.
			query += URLEncoder.encode(entry.getKey(), "UTF-8") + "=" + URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8") + "&";
		}
		
		// Removes the trailing ampersand, so a=1&b=2& becomes a=1&b=2.
		if(query.length() > 0 && query.charAt(query.length()-1) == '&')
		{
			query = query.substring(0, query.length()-1);
		}
		
		return query;
	}
	
	private boolean parseResponse(String str)
	{
		ByteArrayInputStream dataIn = new ByteArrayInputStream(str.getBytes());
		// Cleared before parsing, so a failed parse leaves the map empty.
		responseVars.clear();
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try
			{
				// 禁止加载外部实体
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch(ParserConfigurationException ex)
			{
				// 解析器不支持该特性
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(dataIn);
			// Only direct children of the root are read. A later element with the same name
			// overwrites an earlier one, and each value is the element's full text content.
			NodeList nodelst = doc.getDocumentElement().getChildNodes();
			for (int i = 0; i < nodelst.getLength(); i++)
			{
				Node nd = nodelst.item(i);
				if (nd.getNodeType() == Node.ELEMENT_NODE)
				{
					responseVars.put(nd.getNodeName(), nd.getTextContent());	
				}
			}
			return true;
		}
		catch(Exception ex)
		{
			Log.exceptionLog(ex);
			return false;
		}
	}
	
	// 不经声明直接抛出受检异常
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is unchecked and erased, so the original Throwable is thrown as it is.
		throw (T) thrown;
	}
	
}
