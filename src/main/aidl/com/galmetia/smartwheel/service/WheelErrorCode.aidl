package com.galmetia.smartwheel.service;

parcelable WheelErrorCode;
