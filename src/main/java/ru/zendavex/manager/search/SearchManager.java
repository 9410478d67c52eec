package ru.zendavex.manager.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.manager.ILoadingManager;
import ru.zendavex.manager.IManagerUsersCallback;

public class SearchManager implements ILoadingManager {
    // Текст для логов
    private static final String TAG = "SearchManager";

    // признак, что изменены настройки поиска пользователей
    public static boolean isSearchSettingsUpdated;

	// максимальное количество страниц для загрузки
	public static final int MAX_PAGE = 200;

    // режимы
	public static final int MODE_DATING_GAME = 1;

    // юзер, для которого делаем поиск
    protected User mUser;

    // размер ячейки в гриде. нужен для того, чтобы аватары этого размера перфетчить
    protected int cellWidth;

    // признак, остались ли еще юзеры на сервере
    protected int hasMore = 1;

    public Integer page = 0; 			// Текущая страница для загрузки

    // режим (см. константы)
    protected int mode;

    /**
     *  Параметры поиска
     */
    public int spol = 1;
    public int startAge = 18;
    public int endAge = 70;
    public int purpose;

    protected int campaign;
    public boolean online = false;
    public boolean showNearMe = false;

    public static final int MAX_AGE_OFFSET = 3;
    public static final int MIN_AGE_OFFSET = -3;

    public int cross = 1;

	public boolean locationDefined = false;
	public int country = 0;
	public int region = 0;
	public int city = 0;

    public boolean hasMeeting = false;
    public int meetingType = 0;

    public SearchManager(User user) {
        mUser = user;
        initSearchPreferences(false);
    }

	public void searchUsers(IManagerUsersCallback callback, String... params) {
        if (mUser == null) {
            callback.onFinish(null);
            return;
        }

		ArrayList<NameValuePair> p = new ArrayList<>();
		p.add(new BasicNameValuePair("", String.valueOf(page)));
		p.add(new BasicNameValuePair("", String.valueOf(mUser.sexId)));
		p.add(new BasicNameValuePair("spol", String.valueOf(spol)));

		page ++;

		p.add(new BasicNameValuePair("bage", String.valueOf(startAge)));
		p.add(new BasicNameValuePair("tage", String.valueOf(endAge)));

        if (showNearMe) {
            p.add(new BasicNameValuePair("gmap", "1"));
        }

        if (locationDefined) {
            if (country != 0 && country != -1) {
                p.add(new BasicNameValuePair("country", String.valueOf(country)));
            }

            if (region != 0 && region != -1) {
                p.add(new BasicNameValuePair("region", String.valueOf(region)));
            }

            if (city != 0 && city != -1) {
                p.add(new BasicNameValuePair("city", String.valueOf(city)));
            }
        }

        if (purpose > 0) {
			p.add(new BasicNameValuePair("purp", String.valueOf(purpose)));
		}

		p.add(new BasicNameValuePair("foto", "1"));
		
		// прицепить дополнительные параметры. они идут в виде ключ=значение
		if (params != null && params.length > 0) {
			for (String param : params) {
				String[] entry = param.split("=");
				if (entry.length == 2) {
					p.add(new BasicNameValuePair(entry[0], entry[1]));
				}
			}
		}

		Log.e(">>>>>>game1", new Date().toString());

		LPResponse response;
		if (mode == MODE_DATING_GAME) {
			response = LPApplication.getInstance().getAccountService().loadDatingGamePeople(p);
		} else {
			response = LPApplication.getInstance().getAccountService().loadPeopleOther(p);
		}
		
		
		if (!response.ok) {
            if (callback != null) {
                callback.onException(response);
            }
            return;
        }

		// ищем признак, остались ли есще юзеры на сервере
		hasMore = response.jsResponse.optInt("more");	

		// развернуть массив с юзерами
		JSONArray dataArray = response.jsResponse.optJSONArray("data");

		if (dataArray == null) {
            if (callback != null) {
                callback.onException(response);
            }
			return;
		}

		int feedCount = dataArray.length();

		ArrayList list = new ArrayList();

		Log.e(">>>>>>game2", new Date().toString());
		// перебирать массив с юзерами
		for (int i = 0; i < feedCount; i++) {

			JSONObject objDescription = dataArray.optJSONObject(i);
			if (objDescription == null) {
				// не интересно.
				continue;
			}

			OtherUser otherUser = new OtherUser();
			LPResponse result = otherUser.updateUserData(objDescription);
			if (result.ok) {
				
				// проверяем на удаление
				if (otherUser.isDeleted()) {
					// удаленных пропускаем
					continue;
				}
				
				list.add(otherUser);

				String url = otherUser.avatarURL;
				url = LPApplication.replaceFromEnd(url, "@", ImageLoaderHelper.getUrl(otherUser.uid, cellWidth + "" + cellWidth + ""));
				// выставляем запросы в кеш на загрузку аватар.
				ImageLoaderHelper.getInstance().loadAndDisplayImage(url, null, 0, true, 0, null, null, 5, 0, 0);
			} else {
				Log.e(TAG, "SearchManager parse user error: " + result.strErr);
			}
		}
		
		if (list.size() == 0) {
			this.hasMore = 0;
		}

		Log.e(">>>>>>game3", new Date().toString());
		
        if (callback != null) {
            callback.onFinish(list);
        }
	}

    /**
     * устанавливаем настройки поиска из шаредпрефсов и анкеты пользователя
     * @param checkChanged - флаг, что проверяем изменения настроек
     */
    public void initSearchPreferences(boolean checkChanged) {
        if (mUser == null) {
            return;
        }

        if (checkChanged) {
            isSearchSettingsUpdated = false;
        }
        int tmpStartAge = startAge;
        int tmpEndAge = endAge;
        int tmpCountry = country;
        int tmpRegion = region;
        int tmpCity = city;

        SharedPreferences preferences = LPApplication.getInstance().getSharedPreferences("searchData", Context.MODE_PRIVATE);
        country = preferences.getInt(mUser.login + "_countryID", mUser.countryId);
        region = preferences.getInt(mUser.login + "_regionID", mUser.regionId);
        city = preferences.getInt(mUser.login + "_citiID", mUser.cityId);

        locationDefined = preferences.getBoolean(mUser.login + "_location_defined", false);

        // Если у пользователя задано поле для быстрого поиска,
        // использовать его для возраста от и возраст до. Иначе взять из возраста пользователя
        String mBage = String.valueOf(mUser.age);
        if (mUser.getBlocksMap().get("meet") != null && mUser.getBlocksMap().get("meet").getAttribut("m_bage") != null && !mUser.getBlocksMap().get("meet").getAttribut("m_bage").getValue().isEmpty()) {
            mBage = mUser.getBlocksMap().get("meet").getAttribut("m_bage").getValue();
        }
        String mtage = String.valueOf(mUser.age + 3);
        if (mUser.getBlocksMap().get("meet") != null && mUser.getBlocksMap().get("meet").getAttribut("m_tage") != null && mUser.getBlocksMap().get("meet").getAttribut("m_tage").getValue().length() != 0) {
            mtage = mUser.getBlocksMap().get("meet").getAttribut("m_tage").getValue();
        }
        String purp = String.valueOf(0);
        if (mUser.getBlocksMap().get("meet") != null && mUser.getBlocksMap().get("meet").getAttribut("") != null && mUser.getBlocksMap().get("meet").getAttribut("").getValue().length() != 0) {
            purp = mUser.getBlocksMap().get("meet").getAttribut("").getValue();
        }

        Log.v("TEST", "mUser.getBlocksMap().get(\"meet\"):" + mUser.getBlocksMap().get("meet"));
        startAge = Integer.parseInt(mBage);
        endAge = Integer.parseInt(mtage);

        spol = 1;
        online = preferences.getBoolean(mUser.login + "_searchOnline", true);
        showNearMe = preferences.getBoolean(mUser.login + "_searchNear", false);
        purpose = preferences.getInt(mUser.login + "_searchPurp", 0);

        hasMeeting = preferences.getBoolean(mUser.login + "_meeting", false);
        meetingType = preferences.getInt(mUser.login + "_meetingType", 0);

        if (checkChanged) {
            // отмечаем, если изменились возраст или локация
            if (tmpStartAge != startAge || tmpEndAge != endAge || tmpCity != city || tmpRegion != region || tmpCountry != country) {
                isSearchSettingsUpdated = true;
            }
        }
    }

    /**
     * возвращает имя локации для поиска. Логика - после выбора локации идет в шаредпрефсы, они уже парсятся и заполняют
     * поисковые переменные, но имен для юзера нет. Поэтому используем полученную из шп переменную либо если ее нет, 
     * то локация берется из анкеты юзера.
     */
    public String getSearchLocationName() {
    	SharedPreferences preferences = LPApplication.getInstance().getSharedPreferences("searchData", Context.MODE_PRIVATE);
    	
    	// ищем сначала в шп
    	String result = "";
    	
    	// читаем имена страны, региона и города, сохраненные при выборе локации
        String cityNameTmp = preferences.getString(mUser.login + "_citiName", "");
        String regionNameTmp = preferences.getString(mUser.login + "_regionName", "");
        String countryNameTmp = preferences.getString(mUser.login + "_countryName", "");
        
        // выбираем наиболее точную локацию
        if (!cityNameTmp.isEmpty()) {
        	// обновленный город в шп
        	result = cityNameTmp;
        } else if (!regionNameTmp.isEmpty()) {
        	// обновленный регтон в шп
        	result = regionNameTmp;
        } else if (!countryNameTmp.isEmpty()) {
        	// обновленная страна в шп
        	result = countryNameTmp;
        }
        
        // если в шп пусто, тогда берем из анкеты пользователя
        if (result.isEmpty()) {
        	String cityNameUser = mUser.cityName;
        	String regionNameUser = mUser.regionName;
        	String countryNameUser = mUser.countryName;

            if (city == mUser.cityId && !cityNameUser.isEmpty()) {
                result = cityNameUser;
            } else if (region == mUser.regionId && !regionNameUser.isEmpty()) {
                result = regionNameUser;
            } else if (country == mUser.countryId && !countryNameUser.isEmpty()) {
                result = countryNameUser;
            }
        }
        
        return result;
    }

    // Загрузка следующей страницы
    @Override
    public void nextPage(IManagerUsersCallback callback) {
        if (isNext()) {
            // остались данные
            searchUsers(callback);
        } else {
            // ничего больше грузить не будем
            callback.onFinish(null);
        }
    }

    // проверить, есть ли на сервере еще данные для подгрузки
    @Override
    public boolean isNext() {
        return hasMore == 1 && page < MAX_PAGE;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public void setCampaign(int campaign) {
        this.campaign = campaign;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setCellWidth(int cellWidth) {
        this.cellWidth = cellWidth;
    }
}
