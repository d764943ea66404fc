/*
 * Robot-log event that sends advertisement messages. Each fire bumps a shared counter, marks the
 * incoming message as needing no callback, and builds one red copy of it for each cached
 * advertisement whose priority divides the counter. The list, which may be empty, goes to
 * callback.success. When the cache holds no advertisements they are loaded from the database and
 * cached for an hour, and that call sends none.
 */
package net.sf.meltalor.service.management.impl.process;

import java.util.ArrayList;
import java.util.List;

import net.sf.meltalor.service.management.api.RobotLogEvent;
import net.sf.meltalor.service.management.impl.ConstantField;
import net.sf.meltalor.util.Cache;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.ResponseCallback;

public class AdvertisementEvent implements RobotLogEvent{
	private TiSqlDao sqlDao = (TiSqlDao)SpringInstance.getBean("sqlDao");
	private Cache cache = (Cache)SpringInstance.getBean("cache");
	/**
	 * Static, so every instance shares it; it starts at 1, so the first fire tests against 2.
	 */
	private static long count = 1;
	
	@Override
	public void fire(InstanceMessage message,ResponseCallback callback) {
		count ++;
		message.setCallback(InstanceMessage.CALLBACK_TYPE_NONE);
		List<InstanceMessage> messages = pushAdvertisement(message);
		callback.success(messages);
	}
	
	private List<InstanceMessage> pushAdvertisement(InstanceMessage message){
		List<InstanceMessage> messages = new ArrayList<InstanceMessage>();
		List<Advertisement> ads =  (List<Advertisement>)cache.getFromCache(ConstantField.CACHE_ADVERTISE);
		if(ads != null){
			for (Advertisement ad : ads) {
				if(ad.getPriority() >= 1){
					// Priority acts as a period: with priority 3 an ad is sent when count is 3, 6,
					// 9 and so on. Priorities below 1 are skipped by the check above, which also
					// keeps the modulus from dividing by zero.
					if(ad.getContent() != null && count % ad.getPriority() == 0){
						// Each ad gets its own clone so that setting color and text leaves the
						// incoming message and the other copies unchanged.
						InstanceMessage temp  = (InstanceMessage)message.clone();
						temp.setColor(0xFF0000);
						temp.setText(ad.getContent());
						messages.add(temp);
					}
				}
			}
		}else{
			// On a cache miss nothing is sent now; ads appear from a later call once the cache is
			// filled.
			loadAdvertisement();
		}
		return messages;
	}
	
	/**
	 * 装载广告信息
	 */
	private void loadAdvertisement(){
		List<Advertisement> ads = sqlDao.qryBySQLName("QRY_ADVERTISEMENT", null, Advertisement.class);
		cache.putInCache(ConstantField.CACHE_ADVERTISE, ads, ConstantField.REFRESH_HOUR);
	}
}
