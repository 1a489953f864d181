package com.galmetia.smartwheel.service;

parcelable DataCollectionWheelData;
